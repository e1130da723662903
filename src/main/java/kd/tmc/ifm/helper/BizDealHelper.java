/*
 * Static helpers that undo links between bills. One clears fields on a source bill and saves it.
 * The others delete records whose sourcebillid points at a given bill, and one of them does so on
 * a pool thread. Each call stands alone, and the methods share no state.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 业务处理工具：清空来源单据字段、删除下游记录
 */
public class BizDealHelper {

    /**
     * 按条件取第一张单据，把逗号分隔的各字段置空后保存并返回（找不到时返回 null）
     */
    public static DynamicObject updateSrcBillInfo(String entityName, String fields, QFilter filter) {
        // If the filter matches several bills, only the one loadSingle returns is cleared and
        // saved.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityName, "id," + fields, filter.toArray());
        if (bill == null) {
            return null;
        }
        for (String field : fields.split(",")) {
            // Names are trimmed and blank pieces are skipped. For example, "a, ,b," clears a and
            // b.
            if (!field.trim().isEmpty()) {
                bill.set(field.trim(), null);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * 删除 entityName 中来源为该单据的记录（单据为 null 时不处理）
     */
    public static void deleteInnerSettlePayRec(DynamicObject bill, String entityName) {
        if (bill == null) {
            return;
        }
        DeleteServiceHelper.delete(entityName, new QFilter("sourcebillid", "=", bill.getPkValue()).toArray());
    }

    /**
     * 删除 entityName 中来源为该还款单的批量计息单
     */
    public static void deleteBatchIntBill(DynamicObject repayBill, String entityName) {
        // Requires a non-null repayBill; there is no null guard here like the one in
        // deleteInnerSettlePayRec.
        DeleteServiceHelper.delete(entityName, new QFilter("sourcebillid", "=", repayBill.getPkValue()).toArray());
    }

    /**
     * 异步删除来源为这些单据且收付方向为 isPay 的收付款记录 cas_recpayrecord
     */
    public static void asyncDelRecPayInfo(Object[] billIds, boolean isPay) {
        if (billIds == null || billIds.length == 0) {
            return;
        }
        // The delete is handed to a pool thread with the caller's request context, so this method
        // may return before the records are gone.
        ThreadPools.executeOnceIncludeRequestContext("ifm_asyncDelRecPayInfo", () ->
                DeleteServiceHelper.delete("cas_recpayrecord", new QFilter("sourcebillid", "in", billIds)
                        .and("ispay", "=", isPay).toArray()));
    }
}
