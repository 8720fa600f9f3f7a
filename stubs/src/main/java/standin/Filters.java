// Part of the stand-in platform: evaluates QFilters and order clauses against rows in memory.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    public static boolean test(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(row, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A filter and its chained and/or filters, with AND binding tighter than OR. */
    public static boolean test(DynamicObject row, QFilter filter) {
        boolean result = false;
        boolean group = condition(row, filter);
        for (QFilter.Nest nest : filter.getNests()) {
            if (nest.isOr()) {
                result = result || group;
                group = test(row, nest.getFilter());
            } else {
                group = group && test(row, nest.getFilter());
            }
        }
        return result || group;
    }

    private static boolean condition(DynamicObject row, QFilter filter) {
        String cp = filter.getCP().trim().toLowerCase();
        if ("1=1".equals(filter.getProperty())) {
            return true;
        }
        List<Object> values = values(row, filter.getProperty());
        Object expected = filter.getValue();
        switch (cp) {
            case "is null":
                return values.stream().anyMatch(v -> v == null);
            case "is not null":
                return values.stream().anyMatch(v -> v != null);
            case "empty":
                return values.stream().allMatch(Filters::isEmpty);
            case "=":
                return values.stream().anyMatch(v -> v != null && compare(v, expected) == 0);
            case "!=":
            case "<>":
                return values.stream().anyMatch(v -> v != null && compare(v, expected) != 0);
            case ">":
                return values.stream().anyMatch(v -> v != null && compare(v, expected) > 0);
            case ">=":
                return values.stream().anyMatch(v -> v != null && compare(v, expected) >= 0);
            case "<":
                return values.stream().anyMatch(v -> v != null && compare(v, expected) < 0);
            case "<=":
                return values.stream().anyMatch(v -> v != null && compare(v, expected) <= 0);
            case "like":
                return values.stream().anyMatch(v -> v != null && like(v, expected));
            case "not like":
                return values.stream().anyMatch(v -> v != null && !like(v, expected));
            case "in":
                return values.stream().anyMatch(v -> v != null && items(expected).stream()
                    .anyMatch(e -> compare(v, e) == 0));
            case "not in":
                return values.stream().anyMatch(v -> v != null && items(expected).stream()
                    .noneMatch(e -> compare(v, e) == 0));
            default:
                throw new IllegalArgumentException("unsupported compare: " + filter.getCP());
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(Object value, Object pattern) {
        StringBuilder regex = new StringBuilder();
        String text = String.valueOf(pattern);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                regex.append(Pattern.quote(String.valueOf(text.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
            .matcher(text(value)).matches();
    }

    /** The values a dotted path reaches from a row; a collection on the way gives one value per row. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path.trim(), out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) current) {
                collect(item, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(current);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        if (path.isEmpty()) {
            out.add(leaf(object));
            return;
        }
        if (object.getValues().containsKey(path) || object.getDataEntityType().getProperties().containsKey(path)) {
            Object value = object.get(path);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    out.add(leaf(item));
                }
            } else {
                out.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(object.get(path));
            return;
        }
        collect(object.get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    /** A row standing for a value: a base-data row stands for the key it references. */
    private static Object leaf(DynamicObject object) {
        if (object.getValues().containsKey(Values.BASEDATA_ID + "_id")) {
            return object.getValues().get(Values.BASEDATA_ID + "_id");
        }
        return object.getPkValue();
    }

    public static String text(Object value) {
        if (value instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) value).getLocaleValue());
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }

    /** Compares two values as numbers, dates, booleans or texts, whichever both can be read as. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            // A blank text is no date, as a blank date value is stored as null.
            if (text(a).trim().isEmpty() || text(b).trim().isEmpty()) {
                return compare(text(a).trim().isEmpty() ? null : a, text(b).trim().isEmpty() ? null : b);
            }
            Date left = a instanceof Date ? (Date) a : Values.toDate(text(a));
            Date right = b instanceof Date ? (Date) b : Values.toDate(text(b));
            return left.compareTo(right);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(text(a).trim()).compareTo(new BigDecimal(text(b).trim()));
            } catch (NumberFormatException e) {
                return text(a).compareTo(text(b));
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String)) {
            return ((Comparable) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(text(value)) || "true".equalsIgnoreCase(text(value));
    }

    /** An order clause such as "name asc, id desc"; nulls come first in ascending order. */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return comparator;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> compare(values(a, field).get(0), values(b, field).get(0));
            comparator = comparator.thenComparing(desc ? next.reversed() : next);
        }
        return comparator;
    }
}
