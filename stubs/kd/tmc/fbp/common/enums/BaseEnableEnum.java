/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * Enabled or disabled.
 */
public enum BaseEnableEnum {
    ENABLE("1"), DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
