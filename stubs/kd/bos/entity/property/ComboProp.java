/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.property;

/**
 * A drop-down field (a value from a list).
 */
public class ComboProp extends FieldProp {
}
