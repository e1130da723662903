/*
 * Applies a bank payment result from a SyncStatusInfo to one ifm_transhandlebill record. The
 * record is looked up by the info's pay bill id. Its paid status moves to PAID or REFUSED on the
 * bank states success or fail, and the commit time and the first detail's bank sequence id are
 * copied before a single save.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

/**
 * 交易处理单状态同步：把银行付款单的结果写到交易处理单
 */
public class TransBillSyncStatusService {

    /**
     * 银行付款成功则已支付（付款日期为空时取当天），失败则已拒绝，其他不变；写提交银企时间、银行流水号后保存
     */
    public void syncStatus(SyncStatusInfo info) {
        // Without an id nothing is updated; the pay bill id of the info is used here as the id of
        // the handling bill.
        if (info.getPayBillId() == null || info.getPayBillId() == 0L) {
            return;
        }
        DynamicObject transBill = BusinessDataServiceHelper.loadSingle("ifm_transhandlebill",
                "id,paidstatus,paydate,commitbetime,beibankcheckflag", new QFilter("id", "=", info.getPayBillId()).toArray());
        if (transBill == null) {
            return;
        }
        String bankPayState = info.getBankPayStatus();
        if ("success".equals(bankPayState)) {
            transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
            // An existing pay date is kept; only an empty one is filled with today.
            if (transBill.getDate("paydate") == null) {
                transBill.set("paydate", DateUtils.getCurrentDate());
            }
        } else if ("fail".equals(bankPayState)) {
            transBill.set("paidstatus", TransBillPaidStatusEnum.REFUSED.getValue());
        }
        // Any other bank state leaves paidstatus as it was, yet the commit time is still
        // overwritten and the bill saved.
        transBill.set("commitbetime", info.getCommitBeTime());
        List<SyncStatusDetail> details = info.getDetailList();
        // Only the first detail counts; a missing list or a blank sequence id keeps the stored
        // beibankcheckflag.
        if (details != null && !details.isEmpty() && StringUtils.isNotEmpty(details.get(0).getBankDetailSeqId())) {
            transBill.set("beibankcheckflag", details.get(0).getBankDetailSeqId());
        }
        SaveServiceHelper.save(new DynamicObject[]{transBill});
    }
}
