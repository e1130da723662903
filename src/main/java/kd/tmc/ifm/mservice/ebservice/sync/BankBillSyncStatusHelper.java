/*
 * Carries the payment result of a transaction handling bill (ifm_transhandlebill) back to the
 * cas_paybill it came from. getCasPayBillId walks two source links: handling bill to payment
 * acceptance bill to pay bill. getSyncStatusInfo packs the handling bill's current paid status,
 * the given ids and the flag into a SyncStatusInfo. syncPaymentBill writes that info to the pay
 * bill and links given transaction details to it. syncBankBill is the short path that loads the
 * pay bill by the info's id and links no details.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

/**
 * 银企联状态同步工具：把交易处理单的支付结果同步到来源付款单并关联流水
 */
public class BankBillSyncStatusHelper {
    private static final String PAY_BILL = "cas_paybill";

    /**
     * 交易处理单 -> 来源付款受理单 -> 其来源付款单 id；找不到时为 0
     */
    public static long getCasPayBillId(DynamicObject transBill) {
        // A sourcebillid of 0 is treated as no source and returns 0 without a query.
        long payAccId = transBill.getLong("sourcebillid");
        if (payAccId == 0L) {
            return 0L;
        }
        DynamicObject payAccBill = QueryServiceHelper.queryOne("ifm_payacceptancebill", "sourcebillid",
                new QFilter("id", "=", payAccId).toArray());
        // The acceptance bill's own sourcebillid is the pay bill id; a missing acceptance bill
        // also yields 0, so callers test for 0, not null.
        return payAccBill == null ? 0L : payAccBill.getLong("sourcebillid");
    }

    /**
     * 同步信息：银行单据为交易处理单，支付状态取交易处理单当前的支付状态，目标为付款单，状态码成功
     */
    public static SyncStatusInfo getSyncStatusInfo(Long transBillId, Long payBillId, String bankCheckFlag) {
        // If no handling bill has this id, the info is still returned, with a null bank pay
        // status.
        DynamicObject transBill = QueryServiceHelper.queryOne("ifm_transhandlebill", "paidstatus",
                new QFilter("id", "=", transBillId).toArray());
        SyncStatusInfo info = new SyncStatusInfo();
        info.setBankBillId(transBillId);
        info.setPayBillId(payBillId);
        info.setBankCheckFlag(bankCheckFlag);
        info.setBankPayStatus(transBill == null ? null : transBill.getString("paidstatus"));
        info.setEntityType(PAY_BILL);
        // The status code is SUCCESS whatever the paid status is; only the paid status tells a
        // paid bill from one still being paid.
        info.setStatusCode(EBResultStatusCode.SUCCESS);
        return info;
    }

    /**
     * 付款单置为已付款（isPaid）或付款中，写对账标识、提交银企标志及时间后保存；给定的流水关联到该付款单并置为已识别
     */
    public static void syncPaymentBill(SyncStatusInfo info, DynamicObject payBill, List<Long> transDetailIds, boolean isPaid) {
        // A passed-in pay bill is used as is. Only when none is given is it loaded by the info's
        // pay bill id; a null or 0 id leaves it null, and the method returns without writing
        // anything.
        if (payBill == null && info.getPayBillId() != null && info.getPayBillId() != 0L) {
            payBill = BusinessDataServiceHelper.loadSingle(PAY_BILL, "id,billstatus,bankcheckflag,iscommitbe,commitbetime",
                    new QFilter("id", "=", info.getPayBillId()).toArray());
        }
        if (payBill == null) {
            return;
        }
        // isPaid picks PAYED and anything else picks BEING. The info's check flag and commit
        // fields then overwrite the bill's values, null included.
        payBill.set("billstatus", isPaid ? BillStatusEnum.PAYED.getValue() : BillStatusEnum.BEING.getValue());
        payBill.set("bankcheckflag", info.getBankCheckFlag());
        payBill.set("iscommitbe", info.isCommitBe());
        payBill.set("commitbetime", info.getCommitBeTime());
        // The pay bill is saved before the details are touched, so a failure while loading or
        // saving details leaves the bill already updated.
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        if (transDetailIds == null || transDetailIds.isEmpty()) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load("ifm_transdetail", "id,matchbilltype,matchbillid,receredtype",
                new QFilter("id", "in", transDetailIds).toArray());
        for (DynamicObject detail : details) {
            // Every loaded detail is linked to this pay bill and marked Recognized, whatever its
            // direction or current state, unlike the flag matching in TransDetailHelper.
            detail.set("matchbilltype", PAY_BILL);
            detail.set("matchbillid", payBill.getLong("id"));
            detail.set("receredtype", ReceredtypeEnum.Recognized.getValue());
        }
        SaveServiceHelper.save(details);
    }

    /**
     * 按同步信息的支付状态（已支付与否）同步付款单
     */
    public static void syncBankBill(SyncStatusInfo info) {
        // A null pay bill and a null detail list mean the bill is loaded by the info's id and no
        // details are linked.
        syncPaymentBill(info, null, null, TransBillPaidStatusEnum.isPaid(info.getBankPayStatus()));
    }
}
