// Stand-in replacement for another application's service (macc/aca ActCostCalcService), written from its
// caller CalcKeycolHelper.costobjectRecalKeycol. Not part of this project: it answers from the host
// stand-in's store.
package kd.bos.stub.bizservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * getPeriodCalcCostObjetIds(orgId, costAccountId, periodId, x): the ids of the cost objects with a
 * calculation result (sca_calcresult) of the org, cost account and period, as a mutable Set. The fourth
 * argument (the caller passes 0L) is not read.
 */
public class ActCostCalcService {

    public static Set<Long> getPeriodCalcCostObjetIds(Long orgId, Long costAccountId, Long periodId, Long unused) {
        QFilter filter = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId).and("period", "=", periodId);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", "costobject", filter.toArray())) {
            if (row.getLong("costobject") != 0L) {
                ids.add(row.getLong("costobject"));
            }
        }
        return ids;
    }
}
