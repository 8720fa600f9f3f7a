// Stand-in for the platform's kd.bos.db.DB: runs the module's delete statements on the store's tables (by alias).
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * Unlike the platform's DB, which sends SQL to the database that the DBRoute selects, each method
 * here ignores the route and works on the in-memory store instead. It recognises only the
 * statement shapes matched below, and it rejects any other statement with IllegalArgumentException
 * where a database would run it.
 */
public final class DB {

    private static final Pattern DELETE = Pattern.compile("(?i)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(.+)");

    private static final Pattern CONDITION = Pattern.compile("(?i)\\s*(\\w+)\\s*(=\\s*\\?|in\\s*\\(([?,\\s]+)\\))\\s*");

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    /** Runs "delete from t where c = ? [or|and ...]" ("c in (?, ...)" too); gives the number of rows deleted. */
    public static int update(DBRoute route, String sql, Object[] params) {
        // Only a delete whose table alias belongs to a main entity of the store is recognised. Its
        // where clause may only test columns, by alias, with "= ?" or "in (?, ...)". Literals,
        // other operators, subqueries or an unknown column make the stub throw, where the platform
        // would run the statement.
        Matcher delete = DELETE.matcher(sql);
        MainEntityType type = delete.matches() ? table(delete.group(1)) : null;
        if (type == null) {
            throw new IllegalArgumentException("不支持的SQL:" + sql);
        }
        boolean or = delete.group(2).toLowerCase().contains(" or ");
        QFilter filter = null;
        int next = 0;
        for (String part : delete.group(2).split("(?i)\\s+(or|and)\\s+")) {
            Matcher condition = CONDITION.matcher(part);
            IDataEntityProperty column = condition.matches() ? column(type, condition.group(1)) : null;
            if (column == null) {
                throw new IllegalArgumentException("不支持的SQL:" + sql);
            }
            QFilter test;
            if (condition.group(3) == null) {
                test = new QFilter(column.getName(), "=", params[next++]);
            } else {
                int count = condition.group(3).replaceAll("[^?]", "").length();
                test = new QFilter(column.getName(), "in", java.util.Arrays.asList(params).subList(next, next + count));
                next += count;
            }
            filter = filter == null ? test : or ? filter.or(test) : filter.and(test);
        }
        int count = 0;
        for (DynamicObject row : Store.select(type.getName(), new QFilter[] {filter}, null)) {
            count += Store.delete(type.getName(), row.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    private static MainEntityType table(String alias) {
        for (String entity : Store.entities()) {
            if (alias.equalsIgnoreCase(Store.type(entity).getAlias())) {
                return Store.type(entity);
            }
        }
        return null;
    }

    private static IDataEntityProperty column(MainEntityType type, String alias) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (alias.equalsIgnoreCase(property.getAlias())) {
                return property;
            }
        }
        return null;
    }

    /** A new id, unique in the process. */
    public static long genGlobalLongId() {
        return Store.newId("global");
    }

    private static final Pattern INSERT = Pattern.compile("(?i)\\s*insert\\s+into\\s+(\\w+)\\s*(?:\\(([\\w,\\s]+)\\))?"
        + "\\s*select\\s+([\\w,\\s]+?)\\s+from\\s+(\\w+)\\s*");

    /**
     * Runs "insert into t[(c, ...)] select c, ... from s" between tables of the store by alias: a main table, an
     * entry table (its rows carry the parent's key in fid), or the table of a multi-value field (fpkid, fid or
     * fentryid, fbasedataid); other statements as update runs them.
     */
    public static boolean execute(DBRoute route, String sql) {
        // Only an insert whose select list holds bare column names from one table, with no where
        // clause, join or expression, is recognised, and it copies every row of the source. Any
        // other insert falls through to update, which accepts only deletes and so throws.
        Matcher insert = INSERT.matcher(sql);
        if (!insert.matches()) {
            return execute(route, sql, new Object[0]);
        }
        Table target = Table.of(insert.group(1));
        Table source = Table.of(insert.group(4));
        List<String> select = names(insert.group(3));
        List<String> into = insert.group(2) == null ? target == null ? null : target.columns() : names(insert.group(2));
        if (target == null || source == null || into.size() != select.size()) {
            throw new IllegalArgumentException("不支持的SQL:" + sql);
        }
        for (Map<String, Object> record : source.records()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < into.size(); i++) {
                if (!record.containsKey(select.get(i))) {
                    throw new IllegalArgumentException("列不存在:" + select.get(i));
                }
                row.put(into.get(i), record.get(select.get(i)));
            }
            target.insert(row);
        }
        return true;
    }

    /** The store keeps none of the tables the module reads by SQL (the runtime menu table). */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // This always throws, where the platform runs the query and passes the result set to the
        // handler. Code that reads results through this method cannot run against the stub.
        throw new IllegalArgumentException("不支持的SQL:" + sql);
    }

    private static List<String> names(String columns) {
        List<String> names = new ArrayList<>();
        for (String name : columns.split(",")) {
            names.add(name.trim().toLowerCase());
        }
        return names;
    }

    /** A table of the store: a main entity, or an entry or multi-value property of the owner (main or entry). */
    private static final class Table {

        private final MainEntityType main;

        private final EntityType owner;

        private final DynamicCollectionProperty collection;

        private Table(MainEntityType main, EntityType owner, DynamicCollectionProperty collection) {
            this.main = main;
            this.owner = owner;
            this.collection = collection;
        }

        static Table of(String alias) {
            for (String entity : Store.entities()) {
                MainEntityType main = Store.type(entity);
                if (alias.equalsIgnoreCase(main.getAlias())) {
                    return new Table(main, main, null);
                }
                for (EntityType owner : main.getAllEntities().values()) {
                    for (IDataEntityProperty property : owner.getProperties()) {
                        if (property instanceof DynamicCollectionProperty && alias.equalsIgnoreCase(property instanceof EntryProp
                            ? ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getAlias()
                            : property.getAlias())) {
                            return new Table(main, owner, (DynamicCollectionProperty) property);
                        }
                    }
                }
            }
            return null;
        }

        /** The column that holds the key of a row's parent: fid under the main entity, fentryid under an entry. */
        private String parentColumn() {
            return owner == main ? "fid" : "fentryid";
        }

        /** The columns in table order, as an insert without a column list fills them (multi-value tables). */
        List<String> columns() {
            if (collection == null || collection instanceof EntryProp) {
                throw new IllegalArgumentException("插入" + main.getName() + "的表须给出列");
            }
            List<String> columns = new ArrayList<>();
            columns.add("fpkid");
            columns.add(parentColumn());
            columns.add("fbasedataid");
            return columns;
        }

        /** The table's rows, each as column (alias) -> stored value. */
        List<Map<String, Object>> records() {
            List<Map<String, Object>> records = new ArrayList<>();
            for (DynamicObject row : Store.rows(main.getName())) {
                if (collection == null) {
                    records.add(values(row));
                    continue;
                }
                for (DynamicObject parent : owner == main ? Collections.singletonList(row)
                    : row.getDynamicObjectCollection(owner.getName())) {
                    for (DynamicObject item : parent.getDynamicObjectCollection(collection.getName())) {
                        Map<String, Object> record = values(item);
                        record.put(parentColumn(), parent.getPkValue());
                        records.add(record);
                    }
                }
            }
            return records;
        }

        /** Adds a row; a row under a parent goes into a copy of the parent's main row, so a rollback takes it back. */
        void insert(Map<String, Object> record) {
            DynamicObjectType type = collection == null ? main : collection.getDynamicCollectionItemPropertyType();
            DynamicObject row = new DynamicObject(type);
            record.forEach((column, value) -> {
                IDataEntityProperty property = property(type, column);
                if (property != null) {
                    row.getValues().put(raw(property), value);
                } else if (collection == null || !column.equals(parentColumn())) {
                    throw new IllegalArgumentException("列不存在:" + column);
                }
            });
            String entity = main.getName();
            if (collection == null) {
                Store.seen(entity, row.getPkValue());
                Store.table(entity).put(Store.key(entity, row.getPkValue()), row);
                return;
            }
            Object parentKey = record.get(parentColumn());
            for (DynamicObject stored : Store.rows(entity)) {
                DynamicObject copy = Store.copy(stored);
                for (DynamicObject parent : owner == main ? Collections.singletonList(copy)
                    : copy.getDynamicObjectCollection(owner.getName())) {
                    if (parentKey != null && parentKey.equals(parent.getPkValue())) {
                        parent.getDynamicObjectCollection(collection.getName()).add(row);
                        Store.table(entity).put(copy.getPkValue(), copy);
                        return;
                    }
                }
            }
        }

        private static Map<String, Object> values(DynamicObject row) {
            Map<String, Object> values = new HashMap<>();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                if (!(property instanceof DynamicCollectionProperty) && property.getAlias() != null) {
                    values.put(property.getAlias().toLowerCase(), row.getValues().get(raw(property)));
                }
            }
            return values;
        }

        private static IDataEntityProperty property(DynamicObjectType type, String alias) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof DynamicCollectionProperty) && alias.equalsIgnoreCase(property.getAlias())) {
                    return property;
                }
            }
            return null;
        }

        /** Where a row keeps a property's value: a reference as its key under name_id. */
        private static String raw(IDataEntityProperty property) {
            return property instanceof DynamicComplexProperty ? property.getName() + "_id" : property.getName();
        }
    }
}
