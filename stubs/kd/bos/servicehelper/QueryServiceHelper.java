// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryQuery;
import kd.bos.stub.MemoryStore;

/** Queries over the in-memory store; rows are flat objects named by the select list's aliases. */
public class QueryServiceHelper {
    /**
     * Answers from the in-memory store rather than the platform's database, so only records stored
     * in this process are found.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryQuery.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return MemoryQuery.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return MemoryQuery.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryQuery.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return MemoryQuery.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryQuery.find(entityName, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : MemoryQuery.query(entityName, "id", filters, orderBys, top)) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
