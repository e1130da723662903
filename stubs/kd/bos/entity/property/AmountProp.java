/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.property;

/**
 * An amount field.
 */
public class AmountProp extends DecimalProp {
}
