// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeRichTextProp.
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;

/** A no-code rich-text field. */
public class NoCodeRichTextProp extends TextProp {
}
