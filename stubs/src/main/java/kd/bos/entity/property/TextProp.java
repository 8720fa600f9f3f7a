// Stand-in for the platform's kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {
}
