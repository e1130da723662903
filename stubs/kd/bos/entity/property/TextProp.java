/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.property;

/**
 * A text field.
 */
public class TextProp extends FieldProp {
}
