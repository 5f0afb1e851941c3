// Stand-in replacement for another application's service (fi/cal CalCostPriceService), written from its
// caller WipCostInitHelper.getPriceDataSet. Not part of this project: it answers from the host stand-in's store.
package kd.bos.stub.bizservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * getPeriodBeginCostPriceByCache(costAccount, period, stoOrgs, materials, isViewSubItem): the
 * period-begin balances of the cost account and period (cal_balance: costaccount, period,
 * storageorgunit, material, costelement, costsubelement, periodbeginqty, periodbeginactualcost),
 * limited to the given storage orgs and materials when these are not empty, as rows material,
 * costelement, costsubelement, baseqty, actualcost put into the DataSet cache; returns the cache id
 * that Algo.getCacheDataSet reads. The caller itself sums per material (and elements when
 * isViewSubItem), so isViewSubItem is not read.
 */
public class CalCostPriceService {

    public static String getPeriodBeginCostPriceByCache(Long costAccount, Long period, Set<Long> stoOrgs,
            Set<Long> materials, Boolean isViewSubItem) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("costaccount", "=", costAccount).and("period", "=", period));
        if (stoOrgs != null && !stoOrgs.isEmpty()) {
            filters.add(new QFilter("storageorgunit", "in", stoOrgs));
        }
        if (materials != null && !materials.isEmpty()) {
            filters.add(new QFilter("material", "in", materials));
        }
        return QueryServiceHelper.queryDataSet(CalCostPriceService.class.getName(), "cal_balance",
                "material,costelement,costsubelement,periodbeginqty as baseqty,periodbeginactualcost as actualcost",
                filters.toArray(new QFilter[0]), null).cache(new CacheHint()).getCacheId();
    }
}
