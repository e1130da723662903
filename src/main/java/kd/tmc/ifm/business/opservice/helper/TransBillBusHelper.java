/*
 * Normalises the fee fields of a transaction bill in place; nothing is saved here.
 */
package kd.tmc.ifm.business.opservice.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易处理单业务工具
 */
public class TransBillBusHelper {

    /**
     * 无手续费（fee <= 0）时清空费用承担方、手续费账户、手续费币种；有手续费时账户默认付款账户、币种默认交易币种
     */
    public static void setTransFee(DynamicObject transBill) {
        // A zero or negative fee, such as 0 or -5, counts as no fee and clears all three fee
        // fields.
        if (transBill.getBigDecimal("fee").compareTo(BigDecimal.ZERO) <= 0) {
            transBill.set("feepayer", null);
            transBill.set("feeactbank", null);
            transBill.set("feecurrency", null);
            return;
        }
        // Only empty fields get a default, so a fee account or currency already chosen is kept.
        if (EmptyUtil.isEmpty(transBill.get("feeactbank"))) {
            transBill.set("feeactbank", transBill.get("payacctbank"));
        }
        if (EmptyUtil.isEmpty(transBill.get("feecurrency"))) {
            transBill.set("feecurrency", transBill.get("currency"));
        }
    }
}
