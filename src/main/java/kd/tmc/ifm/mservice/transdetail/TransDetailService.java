/*
 * Builds the ifm_transdetail rows for a transaction handling bill and removes them again.
 * createTransDetail has addDetail build a pay-side row from payacctbank and a rec-side row from
 * recacctbank. Each row is marked Pending and stamped with the bill's entity name and id as its
 * source. revertTransDetail deletes by that same source pair, so the rows created from a bill are
 * among those it removes.
 */
package kd.tmc.ifm.mservice.transdetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 交易流水服务：已支付的交易处理单生成付款方、收款方两条流水，撤销时删除
 */
public class TransDetailService {
    private static final String TRANS_DETAIL = "ifm_transdetail";

    /**
     * 保存并返回交易处理单的流水：付款账户一条 pay、收款账户一条 rec，账户为空的一方不生成
     */
    public static DynamicObject[] createTransDetail(DynamicObject transBill) {
        // There are at most two rows: the pay side is added first, then the rec side.
        List<DynamicObject> details = new ArrayList<>(2);
        addDetail(details, transBill, transBill.getDynamicObject("payacctbank"), "pay");
        addDetail(details, transBill, transBill.getDynamicObject("recacctbank"), "rec");
        DynamicObject[] result = details.toArray(new DynamicObject[0]);
        // With both accounts empty, nothing is saved and an empty array is returned.
        if (result.length > 0) {
            SaveServiceHelper.save(result);
        }
        return result;
    }

    /**
     * 删除来源为该交易处理单的流水
     */
    public static void revertTransDetail(DynamicObject transBill) {
        // The source type is the bill's entity name, as addDetail stamps it, so detail rows from
        // other bill types with the same id are not deleted.
        DeleteServiceHelper.delete(TRANS_DETAIL, new QFilter("sourcebilltype", "=", transBill.getDataEntityType().getName())
                .and("sourcebillid", "=", transBill.getLong("id")).toArray());
    }

    private static void addDetail(List<DynamicObject> details, DynamicObject transBill, DynamicObject acct, String direction) {
        if (acct == null) {
            return;
        }
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(TRANS_DETAIL);
        detail.set("accountbank", acct);
        // The company comes from the account, so the two rows can carry different companies.
        // Currency, amount, date and check flag come from the bill and are the same on both.
        detail.set("company", acct.get("company"));
        detail.set("currency", transBill.get("currency"));
        detail.set("direction", direction);
        // Both directions carry the same actpayamt; the direction field, not the sign of the
        // amount, tells them apart.
        detail.set("amount", transBill.getBigDecimal("actpayamt"));
        detail.set("bizdate", transBill.getDate("paydate"));
        detail.set("biztime", DateUtils.getCurrentTime());
        // Copying the bill's bankcheckflag is what lets TransDetailHelper.matchBillByBankCheckFlag
        // find a cas_paybill or cas_recbill with the same flag.
        detail.set("bankcheckflag", transBill.getString("bankcheckflag"));
        detail.set("sourcebilltype", transBill.getDataEntityType().getName());
        detail.set("sourcebillid", transBill.getLong("id"));
        // New rows start Pending, the only state the flag matching acts on.
        detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
        details.add(detail);
    }
}
