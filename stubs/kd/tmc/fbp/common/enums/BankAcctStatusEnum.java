/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Status of a bank account.
 */
public enum BankAcctStatusEnum {
    NORMAL("normal"), CLOSING("closing"), CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
