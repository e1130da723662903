/*
 * Keeps an inner account in step with the records linked to it. Interest objects are enabled or
 * disabled by inner account id, and bank accounts get the inner account's name and number copied
 * back. The shared BANK_TO_INNER map drives both the field-name translation in switchProperty and
 * the copied fields in updateBankAcct.
 */
package kd.tmc.ifm.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 内部账户与其银行账户、计息对象之间的同步。
 */
public class InnerAcctHelper {

    /** 银行账户字段名 -> 内部账户字段名（两者名称不同的字段）。 */
    private static final Map<String, String> BANK_TO_INNER = new HashMap<>(4);

    static {
        BANK_TO_INNER.put("acctname", "name");
        BANK_TO_INNER.put("bankaccountnumber", "number");
    }

    /** 把银行账户的变更字段名换成内部账户的字段名；表中没有的名称原样返回。 */
    public static String switchProperty(String changeField) {
        // For example, "acctname" gives "name" and "bankaccountnumber" gives "number"; any other
        // name, such as "currency", passes through unchanged.
        return BANK_TO_INNER.getOrDefault(changeField, changeField);
    }

    /** 把这些内部账户的计息对象的 enable 设为 status 并保存；空列表不做事。 */
    public static void updateIntObjectStatus(List<Long> innerAcctIds, BaseEnableEnum status) {
        if (innerAcctIds == null || innerAcctIds.isEmpty()) {
            return;
        }
        // Interest objects are found by their intobject field holding the inner account id, and
        // all matches get the same status.
        DynamicObject[] intObjects = BusinessDataServiceHelper.load("ifm_intobject", "id,enable",
                new QFilter("intobject", "in", innerAcctIds).toArray());
        for (DynamicObject intObject : intObjects) {
            intObject.set("enable", status.getValue());
        }
        // The save runs even when nothing matched, with an empty array.
        SaveServiceHelper.save(intObjects);
    }

    /** 非受理单发起的变更：把内部账户的名称、账号写回其银行账户；受理单（有 applyid）发起的不做事。 */
    public static void updateBankAcct(DynamicObject innerAcct, Map<String, String> variables) {
        // A null variables map counts as a change not started from an acceptance bill.
        if (variables != null && variables.containsKey("applyid")) {
            return;
        }
        // Loads id plus the bank-side names from the map's keys, which are the fields the loop
        // below writes.
        DynamicObject[] bankAccts = BusinessDataServiceHelper.load("am_accountbank", "id," + String.join(",", BANK_TO_INNER.keySet()),
                new QFilter("inneracct", "=", innerAcct.getPkValue()).toArray());
        for (DynamicObject bankAcct : bankAccts) {
            // Each bank account linked to the inner account gets acctname from name and
            // bankaccountnumber from number.
            BANK_TO_INNER.forEach((bankField, innerField) -> bankAcct.set(bankField, innerAcct.get(innerField)));
        }
        SaveServiceHelper.save(bankAccts);
    }

    /** 该账户上未付款（状态不是已付款）的 entityName 单据：id、billno。 */
    public static DynamicObjectCollection loadRelBills(String entityName, long bankAcctId) {
        // This status comes from the fbp BillStatusEnum, not from this module's enum of the same
        // name.
        QFilter filter = new QFilter("accountbank", "=", bankAcctId)
                .and("billstatus", "!=", BillStatusEnum.PAYED.getValue());
        return QueryServiceHelper.query(entityName, "id,billno", filter.toArray());
    }
}
