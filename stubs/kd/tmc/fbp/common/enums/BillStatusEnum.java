/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Status of a bill; PAYED and BEING are those of a payment bill.
 */
public enum BillStatusEnum {
    AUDIT("C"), PAYED("D"), BEING("G");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
