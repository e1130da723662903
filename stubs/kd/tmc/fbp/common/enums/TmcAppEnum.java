/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.enums;

/**
 * The treasury applications whose parameters are read.
 */
public enum TmcAppEnum {
    AM("am");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
