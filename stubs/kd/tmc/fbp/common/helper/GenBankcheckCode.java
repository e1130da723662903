/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.helper;

import java.util.UUID;

/**
 * Bank check flags: the code that ties a payment to its bank record.
 */
public class GenBankcheckCode {

    /** A new unique code. */
    public static String genCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
