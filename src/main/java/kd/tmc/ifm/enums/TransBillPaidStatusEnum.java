/*
 * Pay status codes of the transaction bill, with isPaid testing for the paid code.
 */
package kd.tmc.ifm.enums;

/**
 * 交易处理单支付状态
 */
public enum TransBillPaidStatusEnum {
    PAYING("paying"), PAID("paid"), REFUSED("refused");

    private final String value;

    TransBillPaidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否已支付
     */
    public static boolean isPaid(String value) {
        // A null value yields false, not an exception.
        return PAID.value.equals(value);
    }
}
