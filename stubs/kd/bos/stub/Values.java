// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** Conversions and comparisons of field values across the types the code mixes. */
public final class Values {
    private Values() {
    }

    /** A reference value that points at nothing (null, 0, ""). */
    public static boolean isEmptyId(Object v) {
        return v == null || (v instanceof Number && ((Number) v).longValue() == 0L)
                || (v instanceof String && (((String) v).trim().isEmpty() || "0".equals(((String) v).trim())));
    }

    /** The plain value: a referenced object's id, a locale string's text, a char as a String. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        return v;
    }

    public static String toStr(Object v) {
        v = plain(v);
        return v == null ? null : v.toString();
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** The value a field never set holds, by the kind of the field: 0, "", false; null for a date or a kind not known. */
    public static Object empty(Class<?> kind) {
        if (kind == null) {
            return null;
        }
        if (Number.class.isAssignableFrom(kind)) {
            return kind == Long.class ? (Object) 0L : kind == Integer.class ? (Object) 0 : BigDecimal.ZERO;
        }
        if (kind == Boolean.class) {
            return Boolean.FALSE;
        }
        return kind == String.class || kind == Character.class || ILocaleString.class.isAssignableFrom(kind) ? "" : null;
    }

    /** The value an unset column holds in the host's tables: 0, "", false. */
    private static Object defaultFor(Object other) {
        if (other instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (other instanceof String) {
            return "";
        }
        return null;
    }

    /**
     * Compares two values as the host's queries do; null stands for the column default (0, "", false).
     * Returns null when they cannot be compared (e.g. a date against nothing).
     */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            a = defaultFor(b);
        } else if (b == null) {
            b = defaultFor(a);
        }
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).trim().compareTo(((String) b).trim());
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }
}
