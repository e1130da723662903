/*
 * Transfer type codes. isAutoPayType groups inner fund transfer and release, and
 * TransBillHelper.getBankCheckFlag gives these types an empty bank flag.
 */
package kd.tmc.ifm.enums;

/**
 * 划转类型；内部资金划转与资金下拨由结算中心自动支付
 */
public enum TransTypeEnum {
    INNER_FUND_TRANSFER("innertransfer"), INNER_FUND_COLLECTION("innercollection"), RELEASE("release");

    private final String value;

    TransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否内部资金划转
     */
    public static boolean isInnerFundTransfer(String value) {
        return INNER_FUND_TRANSFER.value.equals(value);
    }

    /**
     * 是否资金下拨
     */
    public static boolean isRelease(String value) {
        return RELEASE.value.equals(value);
    }

    /**
     * 是否保存即自动支付的类型：内部资金划转、资金下拨
     */
    public static boolean isAutoPayType(String value) {
        // INNER_FUND_COLLECTION is not in the group, so "innercollection" gives false; null also
        // gives false.
        return isInnerFundTransfer(value) || isRelease(value);
    }
}
