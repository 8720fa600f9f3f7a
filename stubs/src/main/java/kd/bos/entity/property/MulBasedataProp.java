// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import standin.Values;

/** References to several base objects, one row each with fbasedataid. */
public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

    private String baseEntityId;

    private int dbType = -5;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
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
        return "mulbasedata";
    }
}
