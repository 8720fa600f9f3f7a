// Stand-in for the platform's kd.bos.orm.query.QFilter: one condition with and/or chained conditions.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import standin.Filters;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** Null, blank, or (for rows of a collection) no row at all. */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, "empty", null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    public static QFilter notLike(String property, String value) {
        return new QFilter(property, "not like", "%" + value + "%");
    }

    /** Chains a condition with AND; changes this filter and returns it. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(false, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Chains a condition with OR; changes this filter and returns it. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(true, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ');
            Object shown = value instanceof Object[] || value instanceof java.util.Collection ? Filters.items(value) : value;
            sb.append(value instanceof String ? "'" + value + "'" : String.valueOf(shown));
        }
        for (Nest nest : nests) {
            sb.append(nest.isOr() ? " OR " : " AND ").append('(').append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One chained condition. */
    public static final class Nest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean or;

        private final QFilter filter;

        Nest(boolean or, QFilter filter) {
            this.or = or;
            this.filter = filter;
        }

        public boolean isOr() {
            return or;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
