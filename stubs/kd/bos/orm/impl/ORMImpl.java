// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryQuery;

/** Queries the in-memory store (as QueryServiceHelper.queryDataSet does). */
public class ORMImpl implements ORM {
    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return MemoryQuery.queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return MemoryQuery.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, Object distinct) {
        return MemoryQuery.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }
}
