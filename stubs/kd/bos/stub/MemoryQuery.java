// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Runs queries over the store: filters, select lists ("a.b as c", "a.b c", constants such as "0L x",
 * expressions such as "case when a = '1' then 'x' else 'y' end c" over the fields they name),
 * one row per entry row when entry fields are selected, order-by and top.
 */
public final class MemoryQuery {
    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Pattern SPACE = Pattern.compile("^(\\S+)\\s+(\\S+)$");
    private static final Pattern CONSTANT = Pattern.compile("^(-?\\d+(\\.\\d+)?[lL]?|'.*'|null)$");
    /** "case when ... end alias", "(a + b) alias": an expression under an alias given without "as". */
    private static final Pattern EXPR_ALIAS = Pattern.compile("(?i)^(.*(?:\\bend|\\)))\\s+(\\w+)$");
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_][\\w.]*");
    private static final java.util.Set<String> KEYWORDS = new java.util.HashSet<>(Arrays.asList("case", "when",
            "then", "else", "end", "and", "or", "not", "in", "is", "null", "like", "cast", "as", "true", "false"));

    private MemoryQuery() {
    }

    /** One selected column: a field path or a constant, under its alias. */
    private static final class Column {
        final String expr;
        final String alias;
        final boolean constant;
        final Object value;
        /** An expression (it has spaces or brackets) rather than a field path. */
        final boolean expression;

        Column(String item) {
            Matcher m = AS.matcher(item);
            if (!m.matches()) {
                m = SPACE.matcher(item);
            }
            if (!m.matches()) {
                m = EXPR_ALIAS.matcher(item);
            }
            expr = m.matches() ? m.group(1).trim() : item;
            alias = m.matches() ? m.group(2).trim() : item;
            constant = CONSTANT.matcher(expr).matches();
            value = constant ? constant(expr) : null;
            expression = !constant && expr.matches(".*[\\s()].*");
        }
    }

    private static Object constant(String t) {
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1);
        }
        if (t.endsWith("L") || t.endsWith("l")) {
            return Long.valueOf(t.substring(0, t.length() - 1));
        }
        return t.contains(".") ? new BigDecimal(t) : (Object) Integer.valueOf(t);
    }

    private static List<Column> columns(String selectFields) {
        List<Column> cols = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                cols.add(new Column(item.trim()));
            }
        }
        return cols;
    }

    // ---- reading values ------------------------------------------------------------------------

    /**
     * The values a path reaches from an object: one, or one per entry row when the path goes through an
     * entry that is not fixed to a row by ctx (entry path -> current row).
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        String lower = path.trim().toLowerCase();
        if (obj.keys().contains(lower)) {
            out.add(obj.get(lower));
        } else {
            walk(obj, lower.split("\\."), 0, "", ctx, out);
        }
        return out;
    }

    private static void walk(DynamicObject cur, String[] segs, int i, String prefix, Map<String, DynamicObject> ctx,
            List<Object> out) {
        String seg = segs[i];
        String p = prefix.isEmpty() ? seg : prefix + "." + seg;
        boolean last = i == segs.length - 1;
        Object v = cur.get(seg);
        if (v instanceof DynamicObjectCollection && !last) {
            if (ctx.containsKey(p)) {
                DynamicObject row = ctx.get(p);
                if (row == null) {
                    noRow(cur, segs, i, p, ctx, out);
                } else {
                    walk(row, segs, i + 1, p, ctx, out);
                }
            } else if (((DynamicObjectCollection) v).isEmpty()) {
                noRow(cur, segs, i, p, ctx, out);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    walk(row, segs, i + 1, p, ctx, out);
                }
            }
        } else if (last) {
            // a saved field without a value holds the empty value of its kind; a reference, 0
            Class<?> kind = v == null ? MemoryStore.kind(cur.getDynamicObjectType(), seg) : null;
            out.add(v != null ? v : kind == DynamicObject.class ? (Object) 0L : Values.empty(kind));
        } else if (v instanceof DynamicObject) {
            String rest = String.join(".", Arrays.copyOfRange(segs, i + 1, segs.length));
            walk(MemoryStore.deref((DynamicObject) v, rest), segs, i + 1, p, ctx, out);
        } else if (i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
            out.add(v == null ? (Object) 0L : v);
        } else if (Values.isEmptyId(v)) {
            out.add(null);
        } else {
            DynamicObject target = MemoryStore.find(v);
            if (target == null) {
                out.add(null);
            } else {
                walk(target, segs, i + 1, p, ctx, out);
            }
        }
    }

    /** An entry without rows gives the left join's null; an empty multi-select ("x.fbasedataid") one empty row. */
    private static void noRow(DynamicObject cur, String[] segs, int i, String p, Map<String, DynamicObject> ctx,
            List<Object> out) {
        if ("fbasedataid".equals(segs[i + 1])) {
            walk(new DynamicObject(cur.getDynamicObjectType().entryType(segs[i])), segs, i + 1, p, ctx, out);
        } else {
            out.add(null);
        }
    }

    // ---- filters -------------------------------------------------------------------------------

    public static boolean test(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, obj, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, DynamicObject obj, Map<String, DynamicObject> ctx) {
        boolean result = condition(f, obj, ctx);
        for (QFilter.QFilterNest nest : f.getNests()) {
            if ("or".equals(nest.getOp())) {
                result = result || test(nest.getFilter(), obj, ctx);
            } else {
                result = result && test(nest.getFilter(), obj, ctx);
            }
        }
        return result;
    }

    private static List<Object> operand(String prop, DynamicObject obj, Map<String, DynamicObject> ctx) {
        String t = prop.trim();
        if (FilterParser.isNumber(t)) {
            return new ArrayList<>(Arrays.asList((Object) new BigDecimal(t)));
        }
        if (t.startsWith("'") && t.endsWith("'") && t.length() > 1) {
            return new ArrayList<>(Arrays.asList((Object) t.substring(1, t.length() - 1)));
        }
        return values(obj, t, ctx);
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
            return out;
        }
        return Arrays.asList(value);
    }

    private static boolean condition(QFilter f, DynamicObject obj, Map<String, DynamicObject> ctx) {
        String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object value = f.getValue();
        if (value instanceof FilterParser.FieldRef) {
            List<Object> right = values(obj, ((FilterParser.FieldRef) value).name, ctx);
            value = right.isEmpty() ? null : right.get(0);
        }
        for (Object v : operand(f.getProperty(), obj, ctx)) {
            if (matches(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
                return value == null ? v == null : Values.same(v, value);
            case "!=":
            case "<>":
                return value == null ? v != null : !Values.same(v, value);
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Integer c = Values.compare(v, value);
                if (c == null || v == null && value == null) {
                    return false;
                }
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
            }
            case "in":
            case "not in": {
                boolean found = false;
                for (Object x : list(value)) {
                    found |= Values.same(v, x);
                }
                return found == "in".equals(cp);
            }
            case "like":
            case "not like": {
                String s = Values.toStr(v);
                // LIKE here is always case-insensitive, and "%" and "_" also match line breaks,
                // because of the "(?is)" flags from likePattern. In a database, LIKE may be
                // case-sensitive, depending on the database and the column's collation.
                boolean like = s != null && s.matches(likePattern(Values.toStr(value)));
                return like == "like".equals(cp);
            }
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("Unknown filter operator: " + cp);
        }
    }

    private static String likePattern(String like) {
        StringBuilder sb = new StringBuilder("(?is)");
        for (char c : like.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    // ---- queries -------------------------------------------------------------------------------

    /**
     * The stored objects of an entity that pass the filters; conditions on an entry pass through any one of
     * its rows (all of them on that same row).
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<String> prefixes = filterPrefixes(MemoryStore.type(entity), filters, new ArrayList<>());
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.list(entity)) {
            for (Map<String, DynamicObject> ctx : expand(obj, prefixes)) {
                if (test(filters, obj, ctx)) {
                    out.add(obj);
                    break;
                }
            }
        }
        return out;
    }

    /** Adds the entry paths the filters' fields go through (sorted, outer entries first). */
    private static List<String> filterPrefixes(DynamicObjectType type, QFilter[] filters, List<String> prefixes) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    entryPrefixes(type, f.getProperty(), prefixes);
                    if (f.getValue() instanceof FilterParser.FieldRef) {
                        entryPrefixes(type, ((FilterParser.FieldRef) f.getValue()).name, prefixes);
                    }
                    for (QFilter.QFilterNest nest : f.getNests()) {
                        filterPrefixes(type, new QFilter[] {nest.getFilter()}, prefixes);
                    }
                }
            }
        }
        prefixes.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
        return prefixes;
    }

    /** The entry paths (through entries only, not references) of the entity that a path goes through. */
    private static void entryPrefixes(DynamicObjectType type, String path, List<String> prefixes) {
        String[] segs = path.trim().toLowerCase().split("\\.");
        String prefix = "";
        for (int i = 0; i < segs.length - 1; i++) {
            IDataEntityProperty p = type.getProperty(segs[i]);
            if (!(p instanceof EntryProp)) {
                return;
            }
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            if (!prefixes.contains(prefix)) {
                prefixes.add(prefix);
            }
            type = (DynamicObjectType) ((EntryProp) p).getItemType();
        }
    }

    /** The row contexts of an object: one per combination of rows of the given entries (none: one null). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> prefixes) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (String prefix : prefixes) {
            int dot = prefix.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject owner = dot < 0 ? obj : ctx.get(prefix.substring(0, dot));
                DynamicObjectCollection rows = owner == null ? null
                        : owner.getDynamicObjectCollection(prefix.substring(dot + 1));
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(prefix, null);
                    next.add(c);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> c = new HashMap<>(ctx);
                        c.put(prefix, row);
                        next.add(c);
                    }
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The result of a query as rows of values, with the aliases in aliasesOut. */
    public static List<Object[]> rows(String entity, String selectFields, QFilter[] filters, String orderBys,
            int top, List<String> aliasesOut) {
        List<Column> cols = columns(selectFields);
        List<String> prefixes = new ArrayList<>();
        DynamicObjectType type = MemoryStore.type(entity);
        for (Column c : cols) {
            aliasesOut.add(c.alias);
            if (!c.constant && !c.expression) {
                entryPrefixes(type, c.expr, prefixes);
            }
        }
        java.util.Set<String> selected = new java.util.HashSet<>(prefixes);
        filterPrefixes(type, filters, prefixes);
        List<String[]> orders = new ArrayList<>();
        if (orderBys != null) {
            for (String o : orderBys.split(",")) {
                String[] parts = o.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    orders.add(new String[] {parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
                }
            }
        }
        List<Object[]> keyed = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.list(entity)) {
            // Entries named only by the filters are walked too (so that an entry's conditions hold on one
            // row), but give one result row per combination of the selected entries' rows.
            java.util.Set<List<DynamicObject>> seen = new java.util.HashSet<>();
            for (Map<String, DynamicObject> ctx : expand(obj, prefixes)) {
                if (!test(filters, obj, ctx)) {
                    continue;
                }
                List<DynamicObject> rowKey = new ArrayList<>();
                for (String p : prefixes) {
                    if (selected.contains(p)) {
                        rowKey.add(ctx.get(p));
                    }
                }
                if (!seen.add(rowKey)) {
                    continue;
                }
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < row.length; i++) {
                    Column c = cols.get(i);
                    if (c.constant) {
                        row[i] = c.value;
                    } else if (c.expression) {
                        row[i] = evaluate(c.expr, obj, ctx);
                    } else {
                        List<Object> vs = values(obj, c.expr, ctx);
                        Object v = vs.isEmpty() ? null : vs.get(0);
                        row[i] = v instanceof DynamicObjectCollection ? null : Values.plain(v);
                    }
                }
                Object[] sortKeys = new Object[orders.size()];
                for (int i = 0; i < sortKeys.length; i++) {
                    int at = aliasesOut.indexOf(orders.get(i)[0]);
                    List<Object> vs = at >= 0 ? null : values(obj, orders.get(i)[0], ctx);
                    sortKeys[i] = at >= 0 ? row[at] : vs.isEmpty() ? null : Values.plain(vs.get(0));
                }
                keyed.add(new Object[] {row, sortKeys});
            }
        }
        // List.sort is stable, so rows with equal sort keys stay in the store's order of objects
        // and entry rows. The same holds when there is no order-by at all. A database gives no
        // defined order in either case.
        keyed.sort((x, y) -> {
            Object[] kx = (Object[]) x[1];
            Object[] ky = (Object[]) y[1];
            for (int i = 0; i < kx.length; i++) {
                Integer cmp = kx[i] == null || ky[i] == null ? null : Values.compare(kx[i], ky[i]);
                // In ascending order, a null key sorts before every value, and in descending order
                // after every value. Databases differ on where nulls go. Two keys that
                // Values.compare cannot order count as equal.
                int c = cmp != null ? cmp : kx[i] == null ? (ky[i] == null ? 0 : -1) : ky[i] == null ? 1 : 0;
                if (c != 0) {
                    return "desc".equals(orders.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> out = new ArrayList<>();
        for (Object[] k : keyed) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add((Object[]) k[0]);
        }
        return out;
    }

    /** An expression column worked out by the DataSet's expressions over the fields it names. */
    private static Object evaluate(String expr, DynamicObject obj, Map<String, DynamicObject> ctx) {
        List<String> names = new ArrayList<>();
        Matcher m = IDENT.matcher(expr.replaceAll("'[^']*'", "''"));
        while (m.find()) {
            if (!KEYWORDS.contains(m.group().toLowerCase()) && !names.contains(m.group())) {
                names.add(m.group());
            }
        }
        Object[] row = new Object[names.size()];
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < row.length; i++) {
            List<Object> vs = values(obj, names.get(i), ctx);
            row[i] = vs.isEmpty() ? null : Values.plain(vs.get(0));
            fields[i] = new Field(names.get(i), columnType(java.util.Collections.singletonList(row), i, names.get(i)));
        }
        DataSet one = Algo.create("expr").createDataSet(java.util.Collections.singletonList(row).iterator(),
                new RowMeta(fields));
        return one.select(new String[] {expr + " as v"}).next().get(0);
    }

    /** The rows of a query as flat objects named by alias. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<String> aliases = new ArrayList<>();
        List<Object[]> rows = rows(entity, selectFields, filters, orderBys, top, aliases);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                obj.set(aliases.get(i), row[i]);
            }
            out.add(obj);
        }
        return out;
    }

    /** The rows of a query as a DataSet, each column typed by its values. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        List<String> aliases = new ArrayList<>();
        List<Object[]> rows = rows(entity, selectFields, filters, orderBys, top, aliases);
        Field[] fields = new Field[aliases.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(aliases.get(i), columnType(rows, i, aliases.get(i)));
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    /** The column's type from its values (all converted to it); an empty column of ids is a long. */
    private static DataType columnType(List<Object[]> rows, int col, String alias) {
        Class<?> cls = null;
        for (Object[] row : rows) {
            Object v = row[col];
            if (v != null) {
                Class<?> c = v instanceof Date ? Date.class : v instanceof Character ? String.class
                        : v instanceof Double || v instanceof Float ? BigDecimal.class : v.getClass();
                if (cls != null && cls != c) {
                    cls = Number.class.isAssignableFrom(cls) && Number.class.isAssignableFrom(c) ? BigDecimal.class
                            : String.class;
                } else {
                    cls = c;
                }
            }
        }
        // A database result takes its column types from the selected fields, even when it has no
        // rows. Here the type comes only from the values. If a column is empty or all null, it is
        // a long when its alias ends in "id" and a string otherwise. Mixed numbers become
        // BigDecimal, and other mixes become strings.
        DataType type = cls == null ? (alias.toLowerCase().endsWith("id") ? DataType.LongType : DataType.StringType)
                : cls == Long.class ? DataType.LongType : cls == Integer.class ? DataType.IntegerType
                : cls == BigDecimal.class ? DataType.BigDecimalType : cls == Boolean.class ? DataType.BooleanType
                : cls == Date.class || Date.class.isAssignableFrom(cls) ? DataType.DateType : DataType.StringType;
        for (Object[] row : rows) {
            Object v = row[col];
            if (v != null) {
                row[col] = type == DataType.LongType ? (Object) Values.toLong(v)
                        : type == DataType.IntegerType ? (Object) (int) Values.toLong(v)
                        : type == DataType.BigDecimalType ? Values.toBigDecimal(v)
                        : type == DataType.StringType ? Values.toStr(v) : v;
            }
        }
        return type;
    }
}
