/*
 * Finds the leaf accounts under the given accounts by walking down bd_accountview one level at a
 * time, with one query per level.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计科目帮助类
 */
public class AccountViewHelper {

    /**
     * 取科目下的末级科目：逐级按上级科目向下找，没有下级的科目即为末级（含传入的末级科目本身）
     */
    public static Set<Long> getLeafAccountViewByIds(Set<Long> accountViewIds) {
        // An empty input returns an empty set without any query, and a null input throws
        // NullPointerException here.
        Set<Long> leafIds = new HashSet<>(16);
        Set<Long> parentIds = new HashSet<>(accountViewIds);
        Set<Long> visited = new HashSet<>(accountViewIds);
        while (!parentIds.isEmpty()) {
            Set<Long> hasChildIds = new HashSet<>(16);
            Set<Long> childIds = new HashSet<>(16);
            for (DynamicObject child : QueryServiceHelper.query("bd_accountview", "id,parent",
                    new QFilter[]{new QFilter("parent", "in", parentIds)})) {
                hasChildIds.add(child.getLong("parent"));
                // visited stops an id that appears twice, or a parent loop, from being walked
                // again, which would otherwise keep the loop from ever ending.
                if (visited.add(child.getLong("id"))) {
                    childIds.add(child.getLong("id"));
                }
            }
            // A parent with no child rows is a leaf. For input {1}, where 2 and 3 have parent 1
            // and 4 has parent 2, the result is {3, 4}.
            for (Long id : parentIds) {
                if (!hasChildIds.contains(id)) {
                    leafIds.add(id);
                }
            }
            parentIds = childIds;
        }
        return leafIds;
    }
}
