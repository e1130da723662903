/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.property;

/**
 * A multi-value reference field (rows with fbasedataid); not a BasedataProp.
 */
public class MulBasedataProp extends FieldProp {
}
