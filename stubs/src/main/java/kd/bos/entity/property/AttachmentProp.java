// Stand-in for the platform's kd.bos.entity.property.AttachmentProp.
package kd.bos.entity.property;

/** Attachments: rows with fbasedataid referencing bd_attachment. */
public class AttachmentProp extends MulBasedataProp {

    @Override
    public String getFilterControlType() {
        return "attachment";
    }
}
