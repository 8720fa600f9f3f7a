// Part of the stand-in platform: flat query rows (one per object, or per entry row when an entry is selected).
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class RowSet implements DataSet {

    private final List<DynamicObject> rows;

    private int next;

    public RowSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** The matching objects of an entity as flat rows keyed by the selected fields. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy,
                                                int top) {
        MainEntityType type = Store.type(entity);
        List<String> fields = new ArrayList<>();
        for (String field : (select == null || select.trim().isEmpty() ? "id" : select).split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        String entry = null;
        for (String field : fields) {
            IDataEntityProperty head = type.getProperties().get(field.split("\\.")[0]);
            if (Values.isEntry(head)) {
                entry = head.getName();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : fields) {
            DynamicSimpleProperty property = new DynamicSimpleProperty();
            property.setName(field);
            rowType.addProperty(property);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : Store.select(entity, filters, orderBy)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(object.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (entryRow != null && !Filters.test(joined(object, entry, entryRow), filters)) {
                    continue;
                }
                if (top > 0 && result.size() >= top) {
                    return result;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String field : fields) {
                    Object value;
                    if (entry != null && field.startsWith(entry + ".")) {
                        value = entryRow == null ? null
                            : Filters.values(entryRow, field.substring(entry.length() + 1)).get(0);
                    } else {
                        value = Filters.values(object, field).get(0);
                    }
                    row.getValues().put(field, value instanceof ILocaleString
                        ? ((ILocaleString) value).getLocaleValue() : value);
                }
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        DynamicObject row = rows.get(next++);
        return new Row() {
            @Override
            public Object get(String field) {
                return row.get(field);
            }

            @Override
            public String getString(String field) {
                Object value = row.get(field);
                return value == null ? null : value.toString();
            }

            @Override
            public Long getLong(String field) {
                Object value = row.get(field);
                return value == null ? null : Long.valueOf(value.toString());
            }
        };
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        values.remove(null);
        return values.size();
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** The object as one joined row sees it: its entry holds only that entry row. */
    private static DynamicObject joined(DynamicObject object, String entry, DynamicObject entryRow) {
        DynamicObject view = new DynamicObject(object.getDataEntityType());
        view.getValues().putAll(object.getValues());
        DynamicObjectCollection rows = new DynamicObjectCollection(entryRow.getDataEntityType(), view);
        rows.add(entryRow);
        view.getValues().put(entry, rows);
        return view;
    }
}
