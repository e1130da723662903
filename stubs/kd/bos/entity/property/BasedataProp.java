/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.property;

/**
 * A field that references one record.
 */
public class BasedataProp extends FieldProp {
}
