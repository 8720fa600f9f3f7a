// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeAttachmentProp.
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.AttachmentProp;

/** A no-code attachment field. */
public class NoCodeAttachmentProp extends AttachmentProp {
}
