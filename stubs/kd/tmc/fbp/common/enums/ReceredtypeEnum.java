/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Receipt recognition status of a transaction detail.
 */
public enum ReceredtypeEnum {
    Pending("0"), Recognized("1");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
