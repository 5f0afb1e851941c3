// Stand-in for the host platform's API (kd.bos.algo): in-memory, only the members this library calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.datatype.NumericType;

/**
 * The SQL-like expressions of DataSet (filter, select, addField, ...): a small recursive-descent
 * parser that compiles the text against a RowMeta into a function of the row's values.
 */
final class Expr {
	final DataType type;
	final String name;
	private final Function<Object[], Object> fn;

	private Expr(DataType type, String name, Function<Object[], Object> fn) {
		this.type = type;
		this.name = name;
		this.fn = fn;
	}

	static Expr column(RowMeta meta, int idx) {
		return new Expr(meta.getField(idx).getDataType(), meta.getFieldName(idx), r -> r[idx]);
	}

	Object eval(Object[] row) {
		return fn.apply(row);
	}

	static Expr parse(String text, RowMeta meta) {
		P p = new P(text, meta);
		Expr e = p.or();
		p.end();
		return e;
	}

	/** A select list "a, b as c, x+1 d, ..." (each element of items may hold several). */
	static List<Expr> parseSelect(String[] items, RowMeta meta) {
		List<Expr> out = new ArrayList<>();
		for (String item : items) {
			P p = new P(item, meta);
			while (true) {
				int start = p.pos();
				Expr e = p.or();
				String alias = e.name != null ? e.name : p.text(start);
				if (p.kw("as")) {
					alias = p.take();
				} else if (p.i < p.toks.size() && !",".equals(p.peek())) {
					alias = p.take();
				}
				out.add(new Expr(e.type, alias, e.fn));
				if (p.i >= p.toks.size()) {
					break;
				}
				p.expect(",");
			}
		}
		return out;
	}

	static RowMeta meta(List<Expr> exprs) {
		Field[] fields = new Field[exprs.size()];
		for (int i = 0; i < fields.length; i++) {
			DataType t = exprs.get(i).type;
			fields[i] = new Field(exprs.get(i).name, t == DataType.AnyType ? DataType.StringType : t);
		}
		return new RowMeta(fields);
	}

	private static final class P {
		final String src;
		final RowMeta meta;
		final List<String> toks = new ArrayList<>();
		final List<int[]> spans = new ArrayList<>();
		int i;

		P(String src, RowMeta meta) {
			this.src = src;
			this.meta = meta;
			int n = src.length();
			int k = 0;
			while (k < n) {
				char c = src.charAt(k);
				int s = k;
				if (Character.isWhitespace(c)) {
					k++;
					continue;
				}
				if (c == '\'' || c == '"') {
					k++;
					while (k < n && !(src.charAt(k) == c && (k + 1 >= n || src.charAt(k + 1) != c))) {
						k += src.charAt(k) == c ? 2 : 1;
					}
					k++;
				} else if (Character.isDigit(c) || (c == '.' && k + 1 < n && Character.isDigit(src.charAt(k + 1)))) {
					while (k < n && (Character.isLetterOrDigit(src.charAt(k)) || src.charAt(k) == '.')) {
						k++;
					}
				} else if (Character.isJavaIdentifierStart(c)) {
					while (k < n && (Character.isJavaIdentifierPart(src.charAt(k)) || src.charAt(k) == '.')) {
						k++;
					}
				} else if (k + 1 < n && src.substring(k, k + 2).matches("<=|>=|!=|<>|==")) {
					k += 2;
				} else {
					k++;
				}
				toks.add(src.substring(s, Math.min(k, n)));
				spans.add(new int[] { s, Math.min(k, n) });
			}
		}

		int pos() {
			return i;
		}

		String text(int startTok) {
			return src.substring(spans.get(startTok)[0], spans.get(i - 1)[1]).trim();
		}

		String peek() {
			return i < toks.size() ? toks.get(i) : null;
		}

		String take() {
			if (i >= toks.size()) {
				throw error("unexpected end");
			}
			return toks.get(i++);
		}

		boolean sym(String s) {
			if (s.equals(peek())) {
				i++;
				return true;
			}
			return false;
		}

		boolean kw(String s) {
			if (s.equalsIgnoreCase(peek())) {
				i++;
				return true;
			}
			return false;
		}

		void expect(String s) {
			if (!s.equalsIgnoreCase(take())) {
				throw error("expected " + s);
			}
		}

		void end() {
			if (i < toks.size()) {
				throw error("unexpected " + peek());
			}
		}

		IllegalArgumentException error(String msg) {
			return new IllegalArgumentException("Expression '" + src + "': " + msg);
		}

		Expr or() {
			Expr l = and();
			while (kw("or")) {
				Expr a = l, b = and();
				l = bool(r -> truth(a.eval(r)) || truth(b.eval(r)));
			}
			return l;
		}

		Expr and() {
			Expr l = not();
			while (kw("and")) {
				Expr a = l, b = not();
				l = bool(r -> truth(a.eval(r)) && truth(b.eval(r)));
			}
			return l;
		}

		Expr not() {
			if (kw("not") || sym("!")) {
				Expr a = not();
				return bool(r -> !truth(a.eval(r)));
			}
			return cmp();
		}

		Expr cmp() {
			Expr a = add();
			String op = peek();
			if (op != null && op.matches("=|==|!=|<>|<|>|<=|>=")) {
				i++;
				Expr b = add();
				return bool(r -> compare(op, a.eval(r), b.eval(r)));
			}
			boolean neg = false;
			if ("not".equalsIgnoreCase(op) && i + 1 < toks.size() && toks.get(i + 1).matches("(?i)in|like")) {
				i++;
				neg = true;
			}
			boolean n = neg;
			if (kw("in")) {
				expect("(");
				List<Expr> list = new ArrayList<>();
				if (!sym(")")) {
					do {
						list.add(add());
					} while (sym(","));
					expect(")");
				}
				return bool(r -> {
					Object v = a.eval(r);
					boolean found = false;
					for (Expr e : list) {
						found |= compare("=", v, e.eval(r)) && v != null;
					}
					return found != n;
				});
			}
			if (kw("like")) {
				Expr b = add();
				return bool(r -> {
					Object v = a.eval(r), pat = b.eval(r);
					return v != null && pat != null && like(str(v), str(pat)) != n;
				});
			}
			if (kw("is")) {
				boolean isNot = kw("not");
				expect("null");
				return bool(r -> (a.eval(r) == null) != isNot);
			}
			return a;
		}

		Expr add() {
			Expr l = mul();
			while ("+".equals(peek()) || "-".equals(peek())) {
				char op = take().charAt(0);
				Expr a = l, b = mul();
				DataType t = op == '+' && (a.type == DataType.StringType || b.type == DataType.StringType) ? DataType.StringType
						: numType(a.type, b.type);
				l = new Expr(t, null, r -> arith(op, a.eval(r), b.eval(r)));
			}
			return l;
		}

		Expr mul() {
			Expr l = unary();
			while ("*".equals(peek()) || "/".equals(peek()) || "%".equals(peek())) {
				char op = take().charAt(0);
				Expr a = l, b = unary();
				l = new Expr(numType(a.type, b.type), null, r -> arith(op, a.eval(r), b.eval(r)));
			}
			return l;
		}

		Expr unary() {
			if (sym("-")) {
				Expr a = unary();
				return new Expr(a.type, null, r -> arith('-', 0, a.eval(r)));
			}
			return primary();
		}

		Expr primary() {
			String t = take();
			char c = t.charAt(0);
			if (t.equals("(")) {
				Expr e = or();
				expect(")");
				return new Expr(e.type, null, e.fn);
			}
			if (c == '\'' || c == '"') {
				String s = t.substring(1, t.length() - 1).replace("" + c + c, "" + c);
				return new Expr(DataType.StringType, null, r -> s);
			}
			if (Character.isDigit(c) || c == '.') {
				return number(t);
			}
			if (t.equalsIgnoreCase("null")) {
				return new Expr(DataType.AnyType, null, r -> null);
			}
			if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
				Boolean b = Boolean.valueOf(t);
				return new Expr(DataType.BooleanType, null, r -> b);
			}
			if (t.equalsIgnoreCase("case")) {
				return caseWhen();
			}
			if (t.equalsIgnoreCase("cast") && "(".equals(peek())) {
				expect("(");
				Expr a = or();
				expect("as");
				DataType to = typeOf(take());
				expect(")");
				return new Expr(to, null, r -> convert(a.eval(r), to));
			}
			// A name is always a column here, so a function call other than cast fails as an
			// unknown field or an unexpected token, while the platform's expressions also offer
			// functions.
			if (Character.isJavaIdentifierStart(c)) {
				int idx = meta.indexOf(t);
				if (idx < 0) {
					throw error("unknown field " + t);
				}
				return column(meta, idx);
			}
			throw error("unexpected " + t);
		}

		Expr caseWhen() {
			Expr subject = "when".equalsIgnoreCase(peek()) ? null : or();
			List<Expr> conds = new ArrayList<>();
			List<Expr> vals = new ArrayList<>();
			while (kw("when")) {
				conds.add(or());
				expect("then");
				vals.add(or());
			}
			Expr other = kw("else") ? or() : new Expr(DataType.AnyType, null, r -> null);
			expect("end");
			vals.add(other);
			DataType t = DataType.AnyType;
			for (Expr v : vals) {
				t = t == DataType.AnyType ? v.type
						: (t instanceof NumericType && v.type instanceof NumericType ? numType(t, v.type) : t);
			}
			DataType type = t;
			return new Expr(type, null, r -> {
				Object s = subject == null ? null : subject.eval(r);
				for (int k = 0; k < conds.size(); k++) {
					Object cv = conds.get(k).eval(r);
					if (subject == null ? truth(cv) : compare("=", s, cv) && s != null) {
						return convert(vals.get(k).eval(r), type);
					}
				}
				return convert(other.eval(r), type);
			});
		}

		Expr bool(Function<Object[], Object> f) {
			return new Expr(DataType.BooleanType, null, f);
		}

		Expr number(String t) {
			String s = t.toLowerCase();
			Object v;
			DataType type;
			if (s.endsWith("l")) {
				v = Long.valueOf(s.substring(0, s.length() - 1));
				type = DataType.LongType;
			} else if (s.endsWith("d")) {
				v = Double.valueOf(s.substring(0, s.length() - 1));
				type = DataType.DoubleType;
			} else if (s.contains(".")) {
				v = new BigDecimal(s);
				type = DataType.BigDecimalType;
			} else {
				long l = Long.parseLong(s);
				boolean small = l == (int) l;
				v = small ? (Object) (int) l : (Object) l;
				type = small ? DataType.IntegerType : DataType.LongType;
			}
			return new Expr(type, null, r -> v);
		}
	}

	static DataType typeOf(String name) {
		switch (name.toLowerCase()) {
		case "string":
		case "varchar":
			return DataType.StringType;
		case "int":
		case "integer":
			return DataType.IntegerType;
		case "long":
			return DataType.LongType;
		case "bigdecimal":
		case "decimal":
			return DataType.BigDecimalType;
		case "double":
			return DataType.DoubleType;
		case "boolean":
			return DataType.BooleanType;
		case "date":
			return DataType.DateType;
		case "timestamp":
			return DataType.TimestampType;
		default:
			throw new IllegalArgumentException("Unknown type " + name);
		}
	}

	private static int rank(DataType t) {
		return t == DataType.IntegerType ? 1 : t == DataType.LongType ? 2 : t == DataType.DoubleType ? 3 : t == DataType.BigDecimalType ? 4 : 0;
	}

	static DataType numType(DataType a, DataType b) {
		return rank(a) >= rank(b) ? (rank(a) == 0 ? DataType.BigDecimalType : a) : b;
	}

	// ---- values ----

	static boolean truth(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		if (v instanceof String) {
			return "1".equals(((String) v).trim()) || "true".equalsIgnoreCase(((String) v).trim());
		}
		if (v instanceof Character) {
			return (Character) v == '1';
		}
		return false;
	}

	static String str(Object v) {
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	static Long toLong(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		return new BigDecimal(v.toString().trim()).longValue();
	}

	static BigDecimal toBigDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return new BigDecimal(v.toString().trim());
	}

	static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		throw new ClassCastException(v.getClass().getName() + " is not a date: " + v);
	}

	/** A value as the given column type (used by cast, case and aggregates). */
	static Object convert(Object v, DataType t) {
		if (v == null) {
			return null;
		}
		if (t == DataType.StringType) {
			return str(v);
		}
		if (t == DataType.LongType) {
			return toLong(v);
		}
		if (t == DataType.IntegerType) {
			return toLong(v).intValue();
		}
		if (t == DataType.BigDecimalType) {
			return toBigDecimal(v);
		}
		if (t == DataType.DoubleType) {
			return toBigDecimal(v).doubleValue();
		}
		if (t == DataType.BooleanType) {
			return truth(v);
		}
		if (t == DataType.DateType || t == DataType.TimestampType) {
			return toDate(v);
		}
		return v;
	}

	static Object arith(char op, Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (op == '+' && (a instanceof String || b instanceof String)) {
			return str(a) + str(b);
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof String || b instanceof String) {
			BigDecimal x = toBigDecimal(a), y = toBigDecimal(b);
			switch (op) {
			case '+': return x.add(y);
			case '-': return x.subtract(y);
			case '*': return x.multiply(y);
			case '/': return x.divide(y, MathContext.DECIMAL128);
			default: return x.remainder(y);
			}
		}
		if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
			double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
			return op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : op == '/' ? x / y : x % y;
		}
		long x = ((Number) a).longValue(), y = ((Number) b).longValue();
		long r = op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : op == '/' ? x / y : x % y;
		return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
	}

	/**
	 * Comparison across types (numbers of any class, booleans against "1"/true, text against
	 * numbers). A null equals only null; ordering against null is false.
	 */
	static boolean compare(String op, Object a, Object b) {
		if (a == null || b == null) {
			boolean eq = a == b;
			return op.equals("=") || op.equals("==") ? eq : (op.equals("!=") || op.equals("<>")) && !eq;
		}
		int c = order(a, b);
		switch (op) {
		case "=":
		case "==": return c == 0;
		case "!=":
		case "<>": return c != 0;
		case "<": return c < 0;
		case ">": return c > 0;
		case "<=": return c <= 0;
		default: return c >= 0;
		}
	}

	/** Total order for sorting and comparing; nulls first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int order(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(truth(a), truth(b));
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return toBigDecimal(a).compareTo(toBigDecimal(b));
			} catch (NumberFormatException e) {
				return str(a).compareTo(str(b));
			}
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return str(a).compareTo(str(b));
	}

	/** Value used for grouping, joining and distinct: equal numbers of any class give one key. */
	static Object key(Object v) {
		if (v instanceof Number) {
			return toBigDecimal(v).stripTrailingZeros();
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof Character) {
			return v.toString();
		}
		return v;
	}

	static boolean like(String v, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
	}
}
