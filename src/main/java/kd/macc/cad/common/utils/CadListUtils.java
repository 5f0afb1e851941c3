/*
 * Splits a list into consecutive chunks of size elements through Guava's Lists.partition.
 */
package kd.macc.cad.common.utils;

import java.util.List;

import com.google.common.collect.Lists;

/**
 * 集合工具类
 */
public class CadListUtils {

    /**
     * 按指定大小拆分集合，最后一段可能不足 size 个
     */
    public static <T> List<List<T>> splitLists(List<T> list, int size) {
        return Lists.partition(list, size);
    }
}
