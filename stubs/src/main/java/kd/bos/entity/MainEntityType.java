// Stand-in for the platform's kd.bos.entity.MainEntityType: a form's main entity with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import standin.Store;
import standin.Values;

public class MainEntityType extends EntityType {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This entity and every entry type under it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect((EntityType) ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(),
                    entities);
            }
        }
    }

    /** The field properties of this entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            fields.putAll(entity.getFields());
        }
        return fields;
    }

    /** A property of this entity or of an entry, or a dotted path through references. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        for (EntityType entity : getAllEntities().values()) {
            IDataEntityProperty property = entity.getProperties().get(name);
            if (property != null) {
                return property;
            }
        }
        int dot = name.indexOf('.');
        IDataEntityProperty head = dot < 0 ? null : findProperty(name.substring(0, dot));
        DynamicObjectType next = head == null ? null : Values.targetType(head);
        return next == null ? null : Values.findProperty(next, name.substring(dot + 1));
    }

    /** The number of the app the form belongs to. */
    public String getBizAppNumber() {
        DynamicObject app = appId == null ? null : Store.find("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
