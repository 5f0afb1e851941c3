// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/** Reads QFilter.of expressions: conditions joined by and/or, parentheses, "?" parameters. */
public final class FilterParser {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|!=|<>|>=|<=|=|>|<|\\(|\\)|,|\\?|[A-Za-z0-9_.\\-]+)");

    /** The right-hand side of a condition that names another field of the same row. */
    public static final class FieldRef {
        public final String name;

        FieldRef(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;

    private FilterParser(String expr, Object[] params) {
        Matcher m = TOKEN.matcher(expr);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!expr.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot read filter: " + expr);
        }
        this.params = params == null ? new Object[0] : params;
    }

    public static QFilter parse(String expr, Object... params) {
        FilterParser p = new FilterParser(expr, params);
        QFilter f = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Cannot read filter: " + expr);
        }
        return f;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private QFilter or() {
        QFilter f = and();
        while (accept("or")) {
            f = new QFilter("1", "=", 1).and(f).or(and());
        }
        return f;
    }

    private QFilter and() {
        QFilter f = term();
        while (accept("and")) {
            f = new QFilter("1", "=", 1).and(f).and(term());
        }
        return f;
    }

    private QFilter term() {
        if (accept("(")) {
            QFilter f = or();
            // A missing closing bracket is let through here, so "(a = 1" reads as "a = 1". A SQL
            // where-clause with unbalanced brackets would not parse.
            accept(")");
            return f;
        }
        String left = tokens.get(pos++);
        if (accept("is")) {
            boolean not = accept("not");
            accept("null");
            return new QFilter(left, not ? "is not null" : "is null", null);
        }
        if (accept("not")) {
            String op = tokens.get(pos++).toLowerCase();
            return new QFilter(left, "not " + op, "in".equals(op) ? list() : operand());
        }
        String op = tokens.get(pos++).toLowerCase();
        return new QFilter(left, op, "in".equals(op) ? list() : operand());
    }

    private Object list() {
        accept("(");
        List<Object> values = new ArrayList<>();
        while (!accept(")") && pos < tokens.size()) {
            if (!accept(",")) {
                Object v = operand();
                if (v instanceof Object[]) {
                    values.addAll(Arrays.asList((Object[]) v));
                } else if (v instanceof java.util.Collection) {
                    values.addAll((java.util.Collection<?>) v);
                } else {
                    values.add(v);
                }
            }
        }
        return values;
    }

    private Object operand() {
        String t = tokens.get(pos++);
        if ("?".equals(t)) {
            return params[param++];
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (isNumber(t)) {
            return t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
        }
        return new FieldRef(t);
    }

    static boolean isNumber(String t) {
        return t.matches("-?\\d+(\\.\\d+)?");
    }
}
