/*
 * Provides null-tolerant emptiness checks for the collection, array, string, number and entity
 * types used across the module, plus a case-insensitive string comparison. Several overloads treat
 * zero as empty, so an id of 0 counts as missing.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class CadEmptyUtils {
    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(String str) {
        // Whitespace-only strings and the literal "0" count as empty, so a zero id held as text is
        // treated as missing.
        return str == null || str.trim().length() == 0 || "0".equals(str);
    }

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Set set) {
        return set == null || set.isEmpty();
    }

    public static boolean isEmpty(Long item) {
        return item == null || item.longValue() == 0;
    }

    public static boolean isEmpty(DynamicObjectCollection item) {
        return item == null || item.isEmpty();
    }

    public static boolean isEmpty(Object[] item) {
        return item == null || item.length == 0;
    }

    public static boolean isEmpty(int[] arr) {
        return (arr == null || arr.length < 1);
    }

    public static boolean isEmpty(ListSelectedRowCollection rows) {
        return rows == null || rows.size() == 0;
    }

    public static boolean isEmpty(DynamicObject object) {
        return object == null || object.getPkValue() == null;
    }

    public static boolean isEmpty(Integer object) {
        return object == null || object.intValue() == 0;
    }

    public static boolean isEmpty(BigDecimal object){
        // compareTo ignores scale, so 0.00 counts as empty just like 0.
        return object == null || object.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 忽略大小写比较结果
     */
    public static boolean equals(String a, String b) {
        // Null and "" count as equal: equals(null, "") reaches the final return and yields true,
        // while equals("ABC", "abc") is true and equals("a", null) is false.
        if (StringUtils.isNotEmpty(a)) {
             return a.equalsIgnoreCase(b);
        }
        if (StringUtils.isNotEmpty(b)) {
            return b.equalsIgnoreCase(a);
        }
        return true;
    }

}
