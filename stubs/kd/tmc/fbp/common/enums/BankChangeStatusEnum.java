/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Status of an account change application.
 */
public enum BankChangeStatusEnum {
    CHANGE_DOING("changedoing");

    private final String value;

    BankChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
