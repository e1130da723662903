/*
 * Entity names a transaction bill can come from. Each has a check that compares a source bill type
 * string against it.
 */
package kd.tmc.ifm.enums;

/**
 * 交易处理单来源单据类型
 */
public enum TransSourceTypeEnum {
    IFM_PAYACCEPTANCEBILL("ifm_payacceptancebill"), IFM_DEDUCTION("ifm_deduction");

    private final String value;

    TransSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否来源于付款受理单
     */
    public static boolean isIfmPayacceptancebill(String value) {
        // Both checks are exact, case-sensitive matches and give false for null.
        return IFM_PAYACCEPTANCEBILL.value.equals(value);
    }

    /**
     * 是否来源于扣款单
     */
    public static boolean isIfmDeduction(String value) {
        return IFM_DEDUCTION.value.equals(value);
    }
}
