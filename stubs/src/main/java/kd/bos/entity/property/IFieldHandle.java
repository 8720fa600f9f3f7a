// Stand-in for the platform's kd.bos.entity.property.IFieldHandle: a property that can be filtered on.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import standin.Values;

public interface IFieldHandle {

    default FilterField createFilterField(MainEntityType entityType, String fieldName) {
        return Values.filterField((IDataEntityProperty) this, fieldName);
    }

    /** One filter column: the property under its full name. */
    default List<FilterField> createFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        fields.add(createFilterField(entityType, Values.fullName((IDataEntityProperty) this)));
        return fields;
    }

    String getFilterControlType();
}
