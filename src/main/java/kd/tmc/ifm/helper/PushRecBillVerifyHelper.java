/*
 * Checks that a bank interest bill is audited before a receipt bill is pushed from it. Returns the
 * message as a string, or "" when the check passes.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.ifm.enums.BillStatusEnum;

/**
 * 下推收款单前的单据校验。
 */
public class PushRecBillVerifyHelper {

    /** 银行计息单未审核时给出带单据编号的提示，否则为 ""。 */
    public static String verifyCurrentBankIntBill(DynamicObject bankIntBill) {
        // Only status "C" passes. Any other status, including null, gets the message with billno
        // filled in.
        if (BillStatusEnum.AUDIT.getValue().equals(bankIntBill.getString("billstatus"))) {
            return "";
        }
        return ResManager.loadKDString("银行计息单%s未审核，不允许下推收款单。", "PushRecBillVerifyHelper_0",
                "tmc-ifm-business", bankIntBill.getString("billno"));
    }
}
