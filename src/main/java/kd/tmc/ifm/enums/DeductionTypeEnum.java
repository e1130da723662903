/*
 * Stored string codes for the three deduction types. TransBillHelper.isAutoPaid checks for the
 * CENTER_DEDUCT value.
 */
package kd.tmc.ifm.enums;

/**
 * 扣款类型：中心扣款、中心代付、中心退票
 */
public enum DeductionTypeEnum {
    CENTER_DEDUCT("centerdeduct"), CENTER_AGENT("centeragent"), CENTER_REFUND("centerrefund");

    private final String value;

    DeductionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
