// Stand-in for the platform's kd.bos.formula.FormulaEngine: the smallest evaluator of the module's formulas.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.formula.excel.UDFunction;

/**
 * Formulas of numbers, quoted texts ('a' or "a"), null, true, false and variables, with - (unary), * /, + -,
 * comparisons (= == != <> < <= > >=), AND and OR (lowest), and parentheses. Function calls are not supported.
 */
public final class FormulaEngine {

    private static final String[] COMPARISONS = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};

    private FormulaEngine() {
    }

    public static Expr parseFormula(String formula) {
        return new Parser(formula).parse();
    }

    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        parseFormula(formula).accept(e -> {
            if (e.kind == Expr.VAR) {
                names.add((String) e.value);
            }
        });
        return names.toArray(new String[0]);
    }

    /** Runs a parsed formula; variables missing from the context are null. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> context, UDFunction[] functions) {
        if (expr.kind == Expr.VALUE) {
            return expr.value;
        }
        if (expr.kind == Expr.VAR) {
            Object value = context.get((String) expr.value);
            return value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
        }
        String op = (String) expr.value;
        if ("AND".equals(op) || "OR".equals(op)) {
            boolean left = logical(op, execExcelFormula(expr.left, context, functions));
            return left == "OR".equals(op) ? left : logical(op, execExcelFormula(expr.right, context, functions));
        }
        // The functions argument is only handed down this recursion and never called, unlike the
        // platform engine, which runs the user functions a formula names.
        Object a = execExcelFormula(expr.left, context, functions);
        Object b = execExcelFormula(expr.right, context, functions);
        switch (op) {
            case "+":
            case "-":
            case "*":
            case "/":
                return a == null || b == null ? null : arithmetic(op, number(op, a, b, a), number(op, a, b, b));
            case "=":
            case "==":
                return equal(a, b);
            case "!=":
            case "<>":
                return !equal(a, b);
            default:
                if (a == null || b == null) {
                    return false;
                }
                int order = order(op, a, b);
                return op.startsWith("<") ? order < 0 || op.endsWith("=") && order == 0
                    : order > 0 || op.endsWith("=") && order == 0;
        }
    }

    private static boolean logical(String op, Object value) {
        if (value == null || value instanceof Boolean) {
            return Boolean.TRUE.equals(value);
        }
        throw new FormulaException(String.format("运算符 %s 需要逻辑值，得到 %s", op, show(value)));
    }

    private static BigDecimal arithmetic(String op, BigDecimal a, BigDecimal b) {
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            default:
                if (b.signum() == 0) {
                    throw new FormulaException("除数不能为零");
                }
                return a.divide(b, MathContext.DECIMAL64);
        }
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        try {
            return order("=", a, b) == 0;
        } catch (FormulaException e) {
            return false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(String op, Object a, Object b) {
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return number(op, a, b, a).compareTo(number(op, a, b, b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        throw mismatch(op, a, b);
    }

    /** A number operand; a text is taken as the number it spells. */
    private static BigDecimal number(String op, Object a, Object b, Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw mismatch(op, a, b);
        }
    }

    private static FormulaException mismatch(String op, Object a, Object b) {
        return new FormulaException(String.format("运算符 %s 不能用于 %s 和 %s", op, show(a), show(b)));
    }

    private static String show(Object value) {
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }

    private static final class Parser {

        private final String text;

        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Expr parse() {
            Expr expr = or();
            skip();
            if (pos < text.length()) {
                throw error("多余的内容");
            }
            return expr;
        }

        private Expr or() {
            Expr expr = and();
            while (word("OR")) {
                expr = op("OR", expr, and());
            }
            return expr;
        }

        private Expr and() {
            Expr expr = comparison();
            while (word("AND")) {
                expr = op("AND", expr, comparison());
            }
            return expr;
        }

        private Expr comparison() {
            Expr expr = sum();
            for (String op : COMPARISONS) {
                if (symbol(op)) {
                    return op(op, expr, sum());
                }
            }
            return expr;
        }

        private Expr sum() {
            Expr expr = product();
            while (true) {
                if (symbol("+")) {
                    expr = op("+", expr, product());
                } else if (symbol("-")) {
                    expr = op("-", expr, product());
                } else {
                    return expr;
                }
            }
        }

        private Expr product() {
            Expr expr = unary();
            while (true) {
                if (symbol("*")) {
                    expr = op("*", expr, unary());
                } else if (symbol("/")) {
                    expr = op("/", expr, unary());
                } else {
                    return expr;
                }
            }
        }

        private Expr unary() {
            return symbol("-") ? op("-", new Expr(Expr.VALUE, BigDecimal.ZERO, null, null), unary()) : primary();
        }

        private Expr primary() {
            skip();
            if (pos >= text.length()) {
                throw error("表达式不完整");
            }
            char c = text.charAt(pos);
            int start = pos;
            if (c == '(') {
                pos++;
                Expr expr = or();
                if (!symbol(")")) {
                    throw error("缺少右括号");
                }
                return expr;
            }
            if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder();
                while (true) {
                    int end = text.indexOf(c, pos + 1);
                    if (end < 0) {
                        throw error("引号未闭合");
                    }
                    value.append(text, pos + 1, end);
                    pos = end + 1;
                    if (pos >= text.length() || text.charAt(pos) != c) {
                        return new Expr(Expr.VALUE, value.toString(), null, null);
                    }
                    value.append(c);
                }
            }
            if (Character.isDigit(c) || c == '.') {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    return new Expr(Expr.VALUE, new BigDecimal(text.substring(start, pos)), null, null);
                } catch (NumberFormatException e) {
                    throw error("无效的数字");
                }
            }
            if (!Character.isLetter(c) && c != '_') {
                throw error("无法识别的字符 " + c);
            }
            while (pos < text.length() && isNamePart(text.charAt(pos))) {
                pos++;
            }
            String name = text.substring(start, pos);
            switch (name.toLowerCase()) {
                case "null":
                    return new Expr(Expr.VALUE, null, null, null);
                case "true":
                case "false":
                    return new Expr(Expr.VALUE, Boolean.valueOf(name), null, null);
                default:
                    return new Expr(Expr.VAR, name, null, null);
            }
        }

        private static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.';
        }

        private static Expr op(String op, Expr left, Expr right) {
            return new Expr(Expr.OP, op, left, right);
        }

        private boolean word(String word) {
            skip();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                && (end >= text.length() || !isNamePart(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private boolean symbol(String symbol) {
            skip();
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private FormulaException error(String message) {
            return new FormulaException(String.format("parse error at %d: %s", pos, message));
        }
    }
}
