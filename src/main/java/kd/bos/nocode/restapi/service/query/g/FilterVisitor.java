/*
 * Recursive-descent parser that turns a filter string into QFilters for the entity held in
 * mainEntityType, which the caller must set on the current thread before calling visit. Each
 * parenthesised term is either a comparison of field, operator code and value, or a nested
 * expression. Terms joined by AND form a group, and OR starts a new group. Comparisons are built
 * by the property's parser strategy, and entry fields set hasEntry. pos is never reset, so an
 * instance parses its text once.
 */
package kd.bos.nocode.restapi.service.query.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.query.g.parserstrategy.PropParserStrategyFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

/**
 * 过滤串解析：(字段 操作符 '值1,值2') AND (...) OR (...)，括号可嵌套，AND 优先于 OR
 */
public class FilterVisitor {

    /**
     * 操作符编码到 QFilter 比较符
     */
    public static final Map<String, String> operators = new HashMap<>(16);

    /**
     * 解析期间的主实体
     */
    public static final ThreadLocal<MainEntityType> mainEntityType = new ThreadLocal<>();

    static {
        // Lookup uses the uppercased operator, so codes such as eq and Eq are accepted too.
        operators.put("EQ", "=");
        operators.put("NQ", "!=");
        operators.put("LT", "<");
        operators.put("LQ", "<=");
        operators.put("BT", ">");
        operators.put("BQ", ">=");
        operators.put("CS", "like");
        operators.put("NC", "not like");
        operators.put("IN", "in");
        operators.put("NI", "not in");
    }

    private final String text;

    /**
     * Index of the next unread character of text.
     */
    private int pos;

    /**
     * Set once any compared field belongs to an entry type.
     */
    private boolean hasEntry;

    public FilterVisitor(String text) {
        this.text = text;
    }

    /**
     * 去掉值两端的单引号，两个连续单引号还原为一个
     */
    public static String replaceQuotes(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // Only a value that is wrapped in quotes after trimming is unwrapped, so " 'it''s' "
        // becomes it's; any other value is returned untrimmed.
        if (trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
            return trimmed.substring(1, trimmed.length() - 1).replace("''", "'");
        }
        return value;
    }

    /**
     * 为空：null 或空串
     */
    public static QFilter buildNull(String field) {
        return QFilter.isNull(field).or(new QFilter(field, "=", ""));
    }

    /**
     * 不为空：非 null 且非空串
     */
    public static QFilter buildNotNull(String field) {
        return QFilter.isNotNull(field).and(new QFilter(field, "!=", ""));
    }

    /**
     * 存在值，与 QFilter.emptyOrNotExists 相反
     */
    public static QFilter buildExists(String field) {
        return buildNotNull(field);
    }

    /**
     * 转义 like 通配符
     */
    public static String escapeWildcard(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so that the ones added for % and _ are not doubled; 50%_a
        // becomes 50\%\_a.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * 解析整个过滤串，返回按 AND 拆开的过滤条件
     */
    public List<QFilter> visit() {
        List<List<QFilter>> groups = expression();
        skipSpaces();
        // Leftover text after a complete expression, such as a stray ')', is a format error.
        if (pos < text.length()) {
            throw error();
        }
        List<QFilter> result = new ArrayList<>();
        // A single AND group stays split so the caller receives one QFilter per condition.
        if (groups.size() == 1) {
            result.addAll(groups.get(0));
        } else {
            result.add(toFilter(groups));
        }
        return result;
    }

    /**
     * 是否有过滤字段属于分录
     */
    public boolean isHasEntry() {
        return hasEntry;
    }

    /**
     * 表达式：以 OR 分隔的组，每组是以 AND 连接的条件
     */
    private List<List<QFilter>> expression() {
        List<List<QFilter>> groups = new ArrayList<>();
        List<QFilter> group = new ArrayList<>();
        // Every group begins with a term, so an expression must begin with '('.
        group.add(term());
        while (true) {
            String keyword = peekKeyword();
            if ("AND".equals(keyword)) {
                // peekKeyword has already skipped spaces, so pos is at the keyword itself.
                pos += 3;
                group.add(term());
            } else if ("OR".equals(keyword)) {
                pos += 2;
                groups.add(group);
                group = new ArrayList<>();
                group.add(term());
            } else {
                groups.add(group);
                return groups;
            }
        }
    }

    private QFilter term() {
        skipSpaces();
        expect('(');
        skipSpaces();
        QFilter filter;
        // A second '(' right after the opening one marks a nested expression instead of a
        // comparison.
        if (pos < text.length() && text.charAt(pos) == '(') {
            filter = toFilter(expression());
        } else {
            // Field and operator are words delimited by spaces or parentheses, while the value may
            // be a quoted string that contains spaces.
            String field = word();
            String op = word();
            String value = value();
            filter = comparison(field, op, value);
        }
        skipSpaces();
        expect(')');
        return filter;
    }

    private QFilter comparison(String field, String op, String value) {
        if (!operators.containsKey(op.toUpperCase())) {
            throw new RestApiException(String.format("过滤条件的操作符[%s]不支持", op));
        }
        MainEntityType entityType = mainEntityType.get();
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(entityType, field);
        if (property == null) {
            throw new RestApiException(String.format("过滤条件中的字段[%s]不存在", field));
        }
        // A field whose parent is an entry type marks the filter as touching entries.
        if (property.getParent() instanceof EntryType) {
            hasEntry = true;
        }
        return PropParserStrategyFactory.getByProp(property).parse(property, field, op, value);
    }

    /**
     * 把 OR 分组合成一个过滤条件
     */
    private static QFilter toFilter(List<List<QFilter>> groups) {
        QFilter result = null;
        for (List<QFilter> group : groups) {
            QFilter and = unit(group.get(0));
            for (int i = 1; i < group.size(); i++) {
                and.and(group.get(i));
            }
            // The running result is wrapped before or() so that earlier groups stay together; (A)
            // AND (B) OR (C) OR (D) builds ((A and B) or C) or D.
            result = result == null ? and : unit(result).or(and);
        }
        return result;
    }

    /**
     * 已串联其他条件的过滤条件包成一个整体，再往后串联时不改变原有优先级
     */
    private static QFilter unit(QFilter filter) {
        // Only filters that already carry nests are wrapped, so a simple comparison is passed
        // through unchanged.
        return filter.getNests().isEmpty() ? filter : QFilter.isNotNull("id").and(filter);
    }

    private String value() {
        skipSpaces();
        // A missing value before ')' or at the end of the text is passed on as "", as in (name
        // EQ).
        if (pos >= text.length() || text.charAt(pos) == ')') {
            return "";
        }
        // An unquoted value ends at whitespace or a parenthesis.
        if (text.charAt(pos) != '\'') {
            return word();
        }
        // The result keeps its surrounding quotes and doubled inner quotes, in the form that
        // replaceQuotes undoes.
        StringBuilder sb = new StringBuilder("'");
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\'') {
                // Two quotes in a row are an escaped quote, not the end of the value.
                if (pos < text.length() && text.charAt(pos) == '\'') {
                    sb.append("''");
                    pos++;
                    continue;
                }
                return sb.append('\'').toString();
            }
            sb.append(c);
        }
        // Reaching the end without a closing quote is a format error.
        throw error();
    }

    private String word() {
        skipSpaces();
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != ')'
            && text.charAt(pos) != '(') {
            pos++;
        }
        // An empty word, as at ')' or at the end of the text, is a format error.
        if (start == pos) {
            throw error();
        }
        return text.substring(start, pos);
    }

    private String peekKeyword() {
        skipSpaces();
        for (String keyword : new String[] {"AND", "OR"}) {
            int end = pos + keyword.length();
            // The match ignores case and must end at the end of the text, at whitespace or at '(',
            // so text such as ORX is not read as OR.
            if (text.regionMatches(true, pos, keyword, 0, keyword.length())
                && (end == text.length() || Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '(')) {
                return keyword;
            }
        }
        return null;
    }

    private void expect(char c) {
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw error();
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private RestApiException error() {
        // The message gives the current position and the whole filter text.
        return new RestApiException(String.format("过滤条件格式不正确，位置%s：%s", pos, text));
    }
}
