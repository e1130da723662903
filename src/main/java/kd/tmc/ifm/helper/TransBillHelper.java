/*
 * Small stateless checks and write-backs for transaction bills and deductions. isPassivePay is the
 * shared test behind both isTranPassivePay and isAutoPaid. The bank check flag methods choose
 * which flag string is used.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * 交易处理单工具：被动付款判断、付款状态回写、对账标识取值
 */
public class TransBillHelper {

    /**
     * 给了类型且支付标识标记为被动付款（银行自行扣划）时为 true
     */
    public static boolean isPassivePay(DynamicObject paymentIdentify, String type) {
        // An empty type gives false even when the payment identify is marked passive; a null
        // payment identify also gives false.
        return StringUtils.isNotEmpty(type) && paymentIdentify != null && paymentIdentify.getBoolean("ispassivepay");
    }

    /**
     * 交易处理单是否被动付款：按其支付标识与交易类型判断
     */
    public static boolean isTranPassivePay(DynamicObject transBill) {
        return isPassivePay(transBill.getDynamicObject("paymentidentify"), transBill.getString("transtype"));
    }

    /**
     * 扣款单是否由中心自动支付（无银行付款）：中心扣款或被动付款
     */
    public static boolean isAutoPaid(DynamicObject deduction) {
        String type = deduction.getString("deductiontype");
        // A centerdeduct deduction is auto-paid whatever its payment identify. Other types count
        // as auto-paid only when passive, with the deduction type passed as the type.
        return DeductionTypeEnum.CENTER_DEDUCT.getValue().equals(type)
                || isPassivePay(deduction.getDynamicObject("paymentidentify"), type);
    }

    /**
     * 把交易处理单的支付状态写回其来源付款受理单并保存
     */
    public static void writePayAccStatus(DynamicObject transBill) {
        // Treats sourcebillid as a payment acceptance bill id; the source type is not checked
        // here.
        DynamicObject payAccBill = BusinessDataServiceHelper.loadSingle("ifm_payacceptancebill", "id,paidstatus",
                new QFilter("id", "=", transBill.getLong("sourcebillid")).toArray());
        // If no matching acceptance bill exists, nothing is saved.
        if (payAccBill == null) {
            return;
        }
        payAccBill.set("paidstatus", transBill.getString("paidstatus"));
        SaveServiceHelper.save(new DynamicObject[]{payAccBill});
    }

    /**
     * 经银行的交易取银行对账标识，自动支付类型为空；generate 为 true 时空值换成新生成的标识
     */
    public static String getBankCheckFlag(String transType, String beiBankCheckFlag, boolean generate) {
        // For example, "release" with flag "X" gives "", "innercollection" with "X" keeps "X", and
        // a null flag gives "".
        String flag = TransTypeEnum.isAutoPayType(transType) || beiBankCheckFlag == null ? "" : beiBankCheckFlag;
        // With generate true, any empty result gets a fresh code from GenBankcheckCode, including
        // every auto-pay type.
        if (generate && StringUtils.isEmpty(flag)) {
            flag = GenBankcheckCode.genCode();
        }
        return flag;
    }

    /**
     * 写到付款单的对账标识：bankCheckFlag 非空取它，否则取 bankCheckBei
     */
    public static String getBankCheckFlagToCas(DynamicObject transBill, String bankCheckFlag, String bankCheckBei) {
        // An empty or null bankCheckFlag falls back to bankCheckBei, which may itself be empty or
        // null.
        return StringUtils.isNotEmpty(bankCheckFlag) ? bankCheckFlag : bankCheckBei;
    }
}
