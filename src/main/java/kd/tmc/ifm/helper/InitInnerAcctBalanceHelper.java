/*
 * Records an opening balance as one receipt-side transaction detail of the bank account and saves
 * it at once.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 内部账户期初余额。
 */
public class InitInnerAcctBalanceHelper {

    /** 保存该银行账户的期初交易明细：收方向，来源为银行账户自身（bd_accountbanks、其id）。 */
    public static void createInitTransDetail(DynamicObject acctBank, DynamicObject currency, BigDecimal amount, Date amountDate) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("ifm_transdetail");
        detail.set("accountbank", acctBank);
        // The company is taken from the bank account rather than passed in.
        detail.set("company", acctBank.getDynamicObject("company"));
        detail.set("currency", currency);
        detail.set("amount", amount);
        detail.set("direction", "rec");
        detail.set("bizdate", amountDate);
        // bizdate and biztime both get the same amountDate value.
        detail.set("biztime", amountDate);
        detail.set("sourcebilltype", "bd_accountbanks");
        detail.set("sourcebillid", acctBank.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }
}
