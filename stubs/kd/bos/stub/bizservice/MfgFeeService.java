// Stand-in replacement for another application's service (macc/cad mfgFeeService, the cost collection
// configuration engine), written from its callers MfgfeeBillImportHelper and PlanfeeBillImportHelper.
// Not part of this project: it answers from the host stand-in's store.
package kd.bos.stub.bizservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * importMfgBills: instead of collecting source bills through the configurations, it reports what the
 * configurations hold. "isCollConfig" says whether the org has a collection configuration
 * (cad_costcollectconfig) for the target bill; "successQty" counts the target bills of the org, the
 * given cost accounts and cost centers (and, where paramMap holds one under the cost account id, that
 * account's period) that the configuration made, i.e. those whose sourcetype is not "SYS" (the import
 * schemes' bills, which the callers count themselves). Values are strings, as the callers parse them.
 */
public class MfgFeeService {

    public static Map<String, String> importMfgBills(Long orgId, Set<Long> costAccountIds, List<Long> costCenterIds,
            String targetEntity, Map<String, Object> paramMap) {
        Map<String, String> result = new HashMap<>(4);
        QFilter configFilter = new QFilter("org", "=", orgId).and("costbill", "=", targetEntity);
        boolean hasConfig = QueryServiceHelper.exists("cad_costcollectconfig", configFilter.toArray());
        result.put("isCollConfig", String.valueOf(hasConfig));
        int count = 0;
        if (hasConfig && costAccountIds != null && !costAccountIds.isEmpty()) {
            QFilter billFilter = new QFilter("org", "=", orgId).and("costaccount", "in", costAccountIds);
            if (costCenterIds != null && !costCenterIds.isEmpty()) {
                billFilter.and("costcenter", "in", costCenterIds);
            }
            for (DynamicObject bill : QueryServiceHelper.query(targetEntity, "id,costaccount,period,sourcetype",
                    billFilter.toArray())) {
                Object period = paramMap == null ? null : paramMap.get(String.valueOf(bill.getLong("costaccount")));
                if (period instanceof Number && ((Number) period).longValue() != bill.getLong("period")) {
                    continue;
                }
                if (!"SYS".equals(bill.getString("sourcetype"))) {
                    count++;
                }
            }
        }
        result.put("successQty", String.valueOf(count));
        return result;
    }
}
