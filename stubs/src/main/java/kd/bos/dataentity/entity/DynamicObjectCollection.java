// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: rows of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Values;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;

    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, DynamicObject parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, DynamicObject parent,
                                   Collection<DynamicObject> rows) {
        this(dynamicObjectType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    /** Rows of a multi-select reference read as the keys they reference, comma separated ("2,3"). */
    @Override
    public String toString() {
        if (dynamicObjectType == null || !dynamicObjectType.getProperties().containsKey(Values.BASEDATA_ID)) {
            return super.toString();
        }
        StringBuilder keys = new StringBuilder();
        for (DynamicObject row : this) {
            keys.append(keys.length() == 0 ? "" : ",").append(row.getValues().get(Values.BASEDATA_ID + "_id"));
        }
        return keys.toString();
    }
}
