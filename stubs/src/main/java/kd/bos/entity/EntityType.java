// Stand-in for the platform's kd.bos.entity.EntityType: a runtime entity (main or entry).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {

    public String getDBRouteKey() {
        return "secd";
    }

    /** The field properties of this entity alone, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof EntryProp) && property != getPrimaryKey()
                && (property instanceof FieldProp || !"seq".equals(property.getName()))) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
