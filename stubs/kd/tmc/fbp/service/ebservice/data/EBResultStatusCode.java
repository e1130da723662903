/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.service.ebservice.data;

/**
 * Status code of a bank-enterprise interface call.
 */
public enum EBResultStatusCode {
    SUCCESS
}
