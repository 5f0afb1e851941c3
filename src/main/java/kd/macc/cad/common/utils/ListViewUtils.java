/*
 * Hides list columns by removing, in place, each column about to be created whose field key is in
 * fields.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/**
 * 列表视图工具类
 */
public class ListViewUtils {

    /**
     * 隐藏列表中字段标识在 fields 中的列
     */
    public static void hiddenListColumn(BeforeCreateListColumnsArgs args, Set<String> fields) {
        args.getListColumns().removeIf(column -> fields.contains(column.getListFieldKey()));
    }
}
