/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Business type of an account acceptance bill.
 */
public enum BusinessTypeEnum {
    OPEN("open"), CLOSE("close"), CHANGE("change");

    private final String value;

    BusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
