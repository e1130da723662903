/*
 * String codes for a deduction entry's pay status: waiting or failed.
 */
package kd.tmc.ifm.enums;

/**
 * 扣款明细付款状态
 */
public enum PayStatusEnum {
    WAIT("wait"), FAILED("failed");

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
