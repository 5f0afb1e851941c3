/*
 * Each of the three methods loops over a collection and pulls out one field. They differ only in
 * how the values are collected.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象集合取值帮助类
 */
public class DynamicObjectHelper {

    /**
     * 取集合中指定字段的 id（去重）
     */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        // Returns a HashSet, so duplicates collapse and order is lost: rows 5, 5, 7 give {5, 7}.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * 按行顺序取集合中指定字段的 id
     */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        // Sized to the row count ahead of time. Rows 5, 5, 7 give [5, 5, 7].
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * 按行顺序取集合中指定字段的值
     */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // get returns the raw value without converting it to a Long, unlike the two id
            // methods.
            values.add(row.get(field));
        }
        return values;
    }
}
