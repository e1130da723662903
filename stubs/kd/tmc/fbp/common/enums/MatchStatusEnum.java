/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Smart match flag of a transfer bill.
 */
public enum MatchStatusEnum {
    UNSMARTMATCH("unsmartmatch");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
