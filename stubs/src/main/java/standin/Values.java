// Part of the stand-in platform: how property values are stored, converted and followed.
package standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public final class Values {

    public static final String BASEDATA_ID = "fbasedataid";

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy-MM", "yyyy"};

    private Values() {
    }

    /** The entity a reference points to. */
    public static String baseEntity(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        return null;
    }

    /** The type that a dotted path continues in after this property. */
    public static DynamicObjectType targetType(IDataEntityProperty property) {
        if (property instanceof DynamicComplexProperty) {
            return Store.type(baseEntity(property));
        }
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        }
        return null;
    }

    public static IDataEntityProperty findProperty(DynamicObjectType type, String path) {
        if (type instanceof MainEntityType) {
            return ((MainEntityType) type).findProperty(path);
        }
        IDataEntityProperty property = type.getProperties().get(path);
        int dot = path.indexOf('.');
        if (property != null || dot < 0) {
            return property;
        }
        IDataEntityProperty head = type.getProperties().get(path.substring(0, dot));
        DynamicObjectType next = head == null ? null : targetType(head);
        return next == null ? null : findProperty(next, path.substring(dot + 1));
    }

    public static DynamicObject reference(DynamicComplexProperty property, Object key) {
        return isEmptyKey(key) ? null : Store.find(baseEntity(property), key);
    }

    public static Object referenceKey(DynamicComplexProperty property, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return isEmptyKey(value) ? null : Store.key(baseEntity(property), value);
    }

    public static boolean isEmptyKey(Object key) {
        return key == null || "".equals(key.toString().trim()) || "0".equals(key.toString());
    }

    /** A collection value: entry rows, or base-data rows built from keys (a list, an array or "a,b"). */
    public static DynamicObjectCollection collection(DynamicCollectionProperty property, DynamicObject parent,
                                                     Object value) {
        DynamicObjectType itemType = property.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, parent);
        if (value == null) {
            return rows;
        }
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = splitKeys(value.toString());
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == itemType) {
                rows.add((DynamicObject) item);
            } else if (property instanceof MulBasedataProp && !isEmptyKey(item)) {
                DynamicObject row = new DynamicObject(itemType);
                row.set(BASEDATA_ID, item);
                rows.add(row);
            } else if (item instanceof DynamicObject) {
                rows.add(Store.copyInto(itemType, (DynamicObject) item));
            }
        }
        return rows;
    }

    public static List<String> splitKeys(String text) {
        List<String> keys = new ArrayList<>();
        for (String key : text.split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        return keys;
    }

    /** A simple value converted to the type its property stores. */
    public static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof MuliLangTextProp) {
            if (value instanceof ILocaleString) {
                return OrmLocaleValue.class.isInstance(value) ? value : copyLocale((ILocaleString) value);
            }
            return new OrmLocaleValue(value.toString());
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        String text = value.toString().trim();
        if (property instanceof DecimalProp) {
            return text.isEmpty() ? null : value instanceof BigDecimal ? value
                : text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?") ? new BigDecimal(text) : value;
        }
        if (property instanceof IntegerProp) {
            return text.isEmpty() ? null : Integer.valueOf(new BigDecimal(text).intValue());
        }
        if (property instanceof LongProp) {
            return text.isEmpty() ? null : Long.valueOf(new BigDecimal(text).longValue());
        }
        if (property instanceof BooleanProp) {
            return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (property instanceof DateTimeProp) {
            Date date = value instanceof Date ? (Date) value : text.isEmpty() ? null : toDate(text);
            return date == null ? null : new Timestamp(date.getTime());
        }
        return value instanceof String ? value : value.toString();
    }

    private static OrmLocaleValue copyLocale(ILocaleString value) {
        OrmLocaleValue copy = new OrmLocaleValue();
        copy.putAll(value);
        return copy;
    }

    public static Date toDate(String text) {
        if (text.matches("\\d{10,}")) {
            return new Date(Long.parseLong(text));
        }
        String normal = text.replace('T', ' ').replace('/', '-');
        for (String pattern : DATE_PATTERNS) {
            if (normal.length() >= pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(normal.substring(0, pattern.length()));
                } catch (ParseException ignored) {
                    // next pattern
                }
            }
        }
        throw new IllegalArgumentException("日期格式不正确:" + text);
    }

    /** The filter name of a property: entry fields are named entry.field. */
    public static String fullName(IDataEntityProperty property) {
        if (property.getParent() instanceof EntryType) {
            return property.getParent().getName() + "." + property.getName();
        }
        return property.getName();
    }

    public static FilterField filterField(IDataEntityProperty property, String fullName) {
        FilterField field = new FilterField(property.getDisplayName(), fullName, "", "", 0);
        field.setFieldProp(property);
        return field;
    }

    public static DynamicObject[] loadRefBills(String entity, String pks, String field) {
        List<Object> keys = new ArrayList<>();
        for (String key : splitKeys(pks == null ? "" : pks)) {
            keys.add(Store.key(entity, key));
        }
        List<DynamicObject> rows = Store.select(entity, new QFilter[] {new QFilter("id", "in", keys)}, null);
        return Store.copies(rows).toArray(new DynamicObject[0]);
    }

    /** Whether a property holds entry rows. */
    public static boolean isEntry(IDataEntityProperty property) {
        return property instanceof EntryProp;
    }
}
