/*
 * Single write-off status code, "writeoff", exposed through getValue.
 */
package kd.tmc.ifm.enums;

/**
 * 冲销状态
 */
public enum WriteOffStatusEnum {
    WRITEOFF("writeoff");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
