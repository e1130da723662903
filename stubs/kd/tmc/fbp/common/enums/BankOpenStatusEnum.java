/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Status of an account open application.
 */
public enum BankOpenStatusEnum {
    OPEN_DOING("opendoing"), BACK("back");

    private final String value;

    BankOpenStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
