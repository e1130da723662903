/*
 * Loads the localized messages used when closing an inner account, each by its own resource key
 * under one app. The three prefixes end in a colon and are followed by a bill number and then the
 * closing suffix. For example, the agent pay bill prefix, AG-9 and the suffix give
 * 存在未结清的代理付款单：AG-9，不允许销户。
 */
package kd.tmc.ifm.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部账户销户校验的提示文本。
 */
public class IfmBizResource {

    /**
     * All seven texts are read from this one app; moving them means changing this single value.
     */
    private static final String APP = "tmc-ifm-business";

    /** 存在未结清付款单的提示前缀。 */
    public String getCloseacctExistpbill() {
        return ResManager.loadKDString("存在未结清的付款单：", "IfmBizResource_0", APP);
    }

    /** 存在未结清收款单的提示前缀。 */
    public String getCloseacctExistrbill() {
        return ResManager.loadKDString("存在未结清的收款单：", "IfmBizResource_1", APP);
    }

    /** 存在未结清代理付款单的提示前缀。 */
    public String getCloseacctExistagentpbill() {
        return ResManager.loadKDString("存在未结清的代理付款单：", "IfmBizResource_2", APP);
    }

    /** 单据编号之后的结尾：不允许销户。 */
    public String getCloseacctOpperror() {
        return ResManager.loadKDString("，不允许销户。", "IfmBizResource_3", APP);
    }

    /** 账户余额不为0的提示。 */
    public String getTipCasamt() {
        return ResManager.loadKDString("账户余额不为0。", "IfmBizResource_4", APP);
    }

    /** 日记账未全部对账的提示。 */
    public String getTipCascheck() {
        return ResManager.loadKDString("日记账未全部对账。", "IfmBizResource_5", APP);
    }

    /** 内部账户没有关联银行账户的提示。 */
    public String checkBankAcctNull() {
        return ResManager.loadKDString("内部账户没有关联的银行账户。", "IfmBizResource_6", APP);
    }
}
