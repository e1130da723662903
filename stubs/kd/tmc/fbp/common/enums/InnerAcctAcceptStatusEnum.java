/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Status of an account acceptance bill.
 */
public enum InnerAcctAcceptStatusEnum {
    WAIT("wait"), ACCEPTED("accepted"), BACKED("backed");

    private final String value;

    InnerAcctAcceptStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
