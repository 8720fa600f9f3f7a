// Stand-in for the platform's kd.bos.entity.property.AttachmentProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import standin.Values;

/** Attachments: rows with fbasedataid referencing bd_attachment. */
public class AttachmentProp extends MulBasedataProp {

    @Override
    public String getFilterControlType() {
        return "attachment";
    }

    /** One filter column, on the attachments' names: {@code <field>.fbasedataid.name}. */
    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        fields.add(createFilterField(entityType, Values.fullName(this) + ".fbasedataid.name"));
        return fields;
    }
}
