/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Status of an account close (and change) application.
 */
public enum BankCloseStatusEnum {
    CLOSE_DOING("closedoing"), COMPLETED("completed"), BACK("back");

    private final String value;

    BankCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
