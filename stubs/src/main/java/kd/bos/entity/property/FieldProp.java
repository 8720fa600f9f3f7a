// Stand-in for the platform's kd.bos.entity.property.FieldProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import standin.Values;

/** A simple field stored in one column. */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    @Override
    public FilterField createFilterField(MainEntityType entityType, String fieldName) {
        return Values.filterField(this, fieldName);
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        fields.add(createFilterField(entityType, Values.fullName(this)));
        return fields;
    }

    @Override
    public String getFilterControlType() {
        return "text";
    }
}
