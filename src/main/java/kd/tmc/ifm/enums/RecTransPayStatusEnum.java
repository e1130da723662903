/*
 * Pay status codes of the receipt booking bill. TransBillCancelPayService resets such bills to
 * PAYING.
 */
package kd.tmc.ifm.enums;

/**
 * 收款记账单收款状态
 */
public enum RecTransPayStatusEnum {
    PAYING("paying"), PAID("paid");

    private final String value;

    RecTransPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
