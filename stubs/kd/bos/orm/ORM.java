// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public interface ORM {
    static ORM create() {
        return new ORMImpl();
    }

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top, Object distinct);
}
