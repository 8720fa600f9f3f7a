// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: property values of one row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Raw stored values; references are kept as keys under name + "_id". */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return values.get(pk == null ? "id" : pk.getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || values.containsKey(name);
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property instanceof DynamicComplexProperty) {
            return Values.reference((DynamicComplexProperty) property, values.get(property.getName() + "_id"));
        }
        if (property instanceof DynamicCollectionProperty) {
            return values.computeIfAbsent(property.getName(), k -> new DynamicObjectCollection(
                ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this));
        }
        if (property != null) {
            return values.get(property.getName());
        }
        if (!values.containsKey(name) && name.indexOf('.') > 0) {
            Object head = get(name.substring(0, name.indexOf('.')));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(name.indexOf('.') + 1));
            }
            return null;
        }
        return values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property instanceof DynamicComplexProperty) {
            values.put(property.getName() + "_id", Values.referenceKey((DynamicComplexProperty) property, value));
        } else if (property instanceof DynamicCollectionProperty) {
            values.put(property.getName(), Values.collection((DynamicCollectionProperty) property, this, value));
        } else if (property != null) {
            values.put(property.getName(), Values.convert(property, value));
        } else {
            values.put(name, value);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? 0 : new BigDecimal(value.toString()).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value))
            || "true".equalsIgnoreCase(String.valueOf(value));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString || value == null ? (ILocaleString) value
            : new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
