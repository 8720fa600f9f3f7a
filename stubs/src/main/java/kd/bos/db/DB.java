// Stand-in for the platform's kd.bos.db.DB: runs the module's delete statements on the store's tables (by alias).
package kd.bos.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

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
}
