/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.property;

/**
 * A decimal field.
 */
public class DecimalProp extends FieldProp {
}
