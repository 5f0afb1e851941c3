// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.FilterParser;

/**
 * A condition "property cp value" followed by and/or nests, read left to right ("A.and(B).or(C)" is
 * "(A and B) or C"). Evaluated against stored objects by kd.bos.stub.MemoryQuery.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Parses "a = ? and (b in (?) or c is null)"; "?" takes the next parameter, a bare name is a field. */
    public static QFilter of(String expression, Object... params) {
        return FilterParser.parse(expression, params);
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

    public List<QFilterNest> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Splits a chain of "and"s into its conditions; a chain holding an "or" stays whole. */
    public List<QFilter> recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (QFilterNest nest : nests) {
            if (!"and".equals(nest.getOp())) {
                parts.add(this);
                return parts;
            }
        }
        parts.add(new QFilter(property, cp, value));
        for (QFilterNest nest : nests) {
            parts.addAll(nest.getFilter().recombine());
        }
        return parts;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(' ').append(nest.getFilter());
        }
        return sb.append(')').toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
