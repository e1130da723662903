/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.property;

/**
 * An integer field.
 */
public class IntegerProp extends FieldProp {
}
