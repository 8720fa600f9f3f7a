// Stand-in for the platform's kd.bos.entity.property.BasedataProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import standin.Values;

/** A reference to one object of a base entity; the key is kept under name + "_id". */
public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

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
        return "basedata";
    }
}
