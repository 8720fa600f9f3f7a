// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp.
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.FieldProp;

/** A no-code graphic display field (shows content, stores nothing exportable). */
public class NoCodeGraphicDisplayProp extends FieldProp {
}
