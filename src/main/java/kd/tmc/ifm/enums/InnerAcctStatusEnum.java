/*
 * Inner account status codes, with a null-tolerant check for the normal code.
 */
package kd.tmc.ifm.enums;

/**
 * 内部账户状态；正常、关闭中与银行账户状态同值
 */
public enum InnerAcctStatusEnum {
    NORMAL("normal"), CLOSING("closing"), CLOSED("closed"), CHANGING("changing");

    private final String value;

    InnerAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否正常状态
     */
    public static boolean isNormal(String value) {
        // Comparing from the constant side makes a null value give false instead of throwing.
        return NORMAL.value.equals(value);
    }
}
