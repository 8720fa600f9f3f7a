// Part of the stand-in platform: the one in-memory store of entity definitions and rows for the process.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<String, Object>> DEFINITIONS = new ConcurrentHashMap<>();

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    /** Keys are counted per entity (and per entry), so a seed's own keys shift no other entity's. */
    private static final Map<String, AtomicLong> IDS = new ConcurrentHashMap<>();

    private static final List<Runnable> RESET_HOOKS = new ArrayList<>();

    private static final List<String> CREATE_DATES = Arrays.asList("createdate", "createtime", "nocodecreatedatefield");

    private static final List<String> MODIFY_DATES = Arrays.asList("modifydate", "modifytime", "nocodemodifydatefield");

    private static final List<String> CREATORS = Arrays.asList("creator", "creater", "nocodecreatorfield");

    private static final List<String> MODIFIERS = Arrays.asList("modifier", "nocodemodifierfield");

    static {
        loadDefinitions();
    }

    private Store() {
    }

    @SuppressWarnings("unchecked")
    private static void loadDefinitions() {
        try (InputStream in = Store.class.getResourceAsStream("/standin/entities.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            Map<String, Object> all = JSON.parseObject(text, LinkedHashMap.class, Feature.OrderedField);
            all.forEach((name, def) -> DEFINITIONS.put(name, (Map<String, Object>) def));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Registers (or replaces) the definition of an entity. */
    public static void define(String entity, Map<String, Object> definition) {
        DEFINITIONS.put(entity, definition);
        TYPES.clear();
    }

    /** Forgets an entity with its rows. */
    public static void undefine(String entity) {
        DEFINITIONS.remove(entity);
        TABLES.remove(entity);
        TYPES.clear();
    }

    public static boolean isDefined(String entity) {
        return entity != null && DEFINITIONS.containsKey(entity);
    }

    public static Map<String, Object> definition(String entity) {
        return DEFINITIONS.get(entity);
    }

    public static MainEntityType type(String entity) {
        if (!isDefined(entity)) {
            throw new KDBizException("实体不存在:" + entity);
        }
        return TYPES.computeIfAbsent(entity, name -> Types.build(name, DEFINITIONS.get(name)));
    }

    public static long newId(String entity) {
        return counter(entity).incrementAndGet();
    }

    private static AtomicLong counter(String entity) {
        return IDS.computeIfAbsent(entity, k -> new AtomicLong(100000L));
    }

    /** Makes later generated ids larger than a key that the seed brings. */
    public static void seen(String entity, Object key) {
        if (key instanceof Number) {
            counter(entity).accumulateAndGet(((Number) key).longValue(), Math::max);
        }
    }

    /** A key converted to the type of the entity's primary key. */
    public static Object key(String entity, Object value) {
        if (value == null || !isDefined(entity)) {
            return value;
        }
        IDataEntityProperty pk = type(entity).getPrimaryKey();
        if (pk instanceof LongProp && !(value instanceof Long)) {
            String text = value.toString().trim();
            return text.matches("-?\\d+") ? Long.valueOf(text) : text;
        }
        return pk instanceof LongProp ? value : value.toString();
    }

    public static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** The stored rows of an entity (not copies) in the order they were first saved. */
    public static List<DynamicObject> rows(String entity) {
        if (isDefined(entity) && DEFINITIONS.get(entity).get("rowsOf") != null) {
            return sharedRows(entity);
        }
        Map<Object, DynamicObject> table = table(entity);
        synchronized (table) {
            return new ArrayList<>(table.values());
        }
    }

    /** The stored row with this key (not a copy), or null. */
    public static DynamicObject find(String entity, Object key) {
        return key == null || !isDefined(entity) ? null : table(entity).get(key(entity, key));
    }

    /** The stored rows (not copies) that pass every filter, in the given order. */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (Filters.test(row, filters)) {
                rows.add(row);
            }
        }
        rows.sort(Filters.order(orderBy));
        return rows;
    }

    public static List<DynamicObject> copies(Collection<DynamicObject> rows) {
        List<DynamicObject> copies = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            copies.add(copy(row));
        }
        return copies;
    }

    public static DynamicObject copy(DynamicObject source) {
        return copyInto(source.getDataEntityType(), source);
    }

    public static DynamicObject copyInto(DynamicObjectType type, DynamicObject source) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copied.add(copy(row));
                }
                value = copied;
            } else if (value instanceof Date) {
                value = ((Date) value).clone();
            }
            copy.getValues().put(entry.getKey(), value);
        }
        return copy;
    }

    /** Stores a copy of the object, first giving it and its rows keys and filling its system fields. */
    public static void save(DynamicObject object) {
        MainEntityType type = type(object.getDataEntityType().getName());
        boolean isNew = Values.isEmptyKey(object.getPkValue()) || find(type.getName(), object.getPkValue()) == null;
        assignKeys(object);
        fillSystemFields(object, isNew);
        table(type.getName()).put(key(type.getName(), object.getPkValue()), copy(object));
    }

    private static void assignKeys(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        String pk = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        if (Values.isEmptyKey(object.getValues().get(pk))) {
            boolean longKey = type.getPrimaryKey() == null || type.getPrimaryKey() instanceof LongProp;
            object.getValues().put(pk, longKey ? (Object) newId(type.getName()) : UUID.randomUUID().toString().replace("-", ""));
        } else {
            seen(type.getName(), object.getValues().get(pk));
        }
        int seq = 1;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    if (row.getDataEntityType().getProperties().containsKey("seq")) {
                        row.set("seq", seq++);
                    }
                    assignKeys(row);
                }
                seq = 1;
            }
        }
    }

    private static void fillSystemFields(DynamicObject object, boolean isNew) {
        long user = RequestContext.get().getCurrUserId();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName().toLowerCase();
            if (property instanceof DateTimeProp && (MODIFY_DATES.contains(name)
                || isNew && CREATE_DATES.contains(name) && object.get(property.getName()) == null)) {
                object.set(property.getName(), new Date());
            } else if (property instanceof BasedataProp && user != 0 && "bos_user".equals(Values.baseEntity(property))
                && (MODIFIERS.contains(name)
                || isNew && CREATORS.contains(name) && object.get(property.getName()) == null)) {
                object.set(property.getName(), user);
            }
        }
    }

    public static boolean delete(String entity, Object key) {
        return table(entity).remove(key(entity, key)) != null;
    }

    /** Forgets every row and every entity that is not a system entity, and whatever else registered a hook. */
    public static synchronized void reset() {
        TABLES.clear();
        DEFINITIONS.clear();
        loadDefinitions();
        TYPES.clear();
        IDS.clear();
        for (Runnable hook : RESET_HOOKS) {
            hook.run();
        }
    }

    /** Other in-memory parts of the stand-in clear themselves with the store. */
    public static synchronized void onReset(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    /** The rows and definitions of every entity, and the designer metadata of the forms, as they are now. */
    public static Map<String, Object> snapshot() {
        Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
        for (String entity : TABLES.keySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (DynamicObject row : rows(entity)) {
                rows.put(row.getPkValue(), row);
            }
            tables.put(entity, rows);
        }
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("rows", tables);
        snapshot.put("definitions", new LinkedHashMap<>(DEFINITIONS));
        snapshot.put("designer", Designer.contents());
        return snapshot;
    }

    /** Puts back the rows, the definitions and the designer metadata of a snapshot. */
    @SuppressWarnings("unchecked")
    public static void restore(Map<String, ?> snapshot) {
        TABLES.clear();
        ((Map<String, Map<Object, DynamicObject>>) snapshot.get("rows")).forEach((entity, rows) -> table(entity).putAll(rows));
        Map<String, Map<String, Object>> definitions = (Map<String, Map<String, Object>>) snapshot.get("definitions");
        DEFINITIONS.keySet().retainAll(definitions.keySet());
        DEFINITIONS.putAll(definitions);
        TYPES.clear();
        Designer.restore((Map<String, Map<String, Object>>) snapshot.get("designer"));
    }

    /** The names of the defined entities. */
    public static List<String> entities() {
        return new ArrayList<>(DEFINITIONS.keySet());
    }

    /** An entity defined on another's table ("rowsOf"): that entity's rows seen through this type, column by column. */
    private static List<DynamicObject> sharedRows(String entity) {
        MainEntityType type = type(entity);
        MainEntityType source = type((String) DEFINITIONS.get(entity).get("rowsOf"));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : rows(source.getName())) {
            DynamicObject row = new DynamicObject(type);
            for (IDataEntityProperty property : type.getProperties()) {
                for (IDataEntityProperty column : source.getProperties()) {
                    if (property.getAlias() != null && property.getAlias().equalsIgnoreCase(column.getAlias())) {
                        row.getValues().put(property instanceof BasedataProp ? property.getName() + "_id" : property.getName(),
                            stored.getValues().get(column instanceof BasedataProp ? column.getName() + "_id" : column.getName()));
                    }
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
