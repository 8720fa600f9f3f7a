// Stand-in for the platform's kd.bos.entity.property.MuliLangTextProp.
package kd.bos.entity.property;

/** A text field with a value per language. */
public class MuliLangTextProp extends TextProp {
}
