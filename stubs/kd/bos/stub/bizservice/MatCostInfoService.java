// Stand-in replacement for another application's service (macc/cad MatCostInfoService), written from its
// caller MatAllocDataHelper.getMatCost (which passes its arguments through) and the reader of answers
// grouped by cost account, ImportInitCostHelper.initEntryCost(DynamicObject, List, Map).
// Not part of this project: it answers from the host stand-in's store.
package kd.bos.stub.bizservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * getMatCost(params, org): the material cost of each parameter map (uniqueID, material, assist,
 * configuredcode, tracknumber, project, lot, date) for every cost account of the org, grouped by cost
 * account. Per account, the cost types in use (cal_bd_costtypeorg) give the cost information
 * (cad_matcostinfo) matched as MatCostInfoPriceService matches it. Answer: uniqueID -> one map per
 * account with a match: costaccount, period (the account's current period in cal_sysctrlentity, null
 * without one), matcostinfoid, matcostinfo (the cost rows: costtype, element, subelement, standardcost,
 * keycol, keycolid, matcostinfoid).
 */
public class MatCostInfoService {

    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long org) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        Map<Long, Long> periods = new HashMap<>(4);
        for (Map<String, Object> param : params) {
            List<Map<String, Object>> accounts = new ArrayList<>(4);
            for (Long[] accountAndType : MatCostInfoPriceService.costTypes(org, null, (Date) param.get("date"))) {
                DynamicObject info = MatCostInfoPriceService.findMatCostInfo(accountAndType[1], param);
                if (info == null) {
                    continue;
                }
                Long costAccount = accountAndType[0];
                Map<String, Object> account = new HashMap<>(8);
                account.put("costaccount", costAccount);
                account.put("period", periods.computeIfAbsent(costAccount, MatCostInfoService::currentPeriod));
                account.put("matcostinfoid", info.getLong("id"));
                account.put("matcostinfo", MatCostInfoPriceService.costRows(info));
                accounts.add(account);
            }
            result.put((String) param.get("uniqueID"), accounts);
        }
        return result;
    }

    private static Long currentPeriod(Long costAccount) {
        DynamicObject sysCtrl = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", "entry.costaccount,entry.currentperiod",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccount)});
        if (sysCtrl == null) {
            return null;
        }
        for (DynamicObject entry : sysCtrl.getDynamicObjectCollection("entry")) {
            if (entry.getLong("costaccount") == costAccount && entry.getLong("currentperiod") != 0L) {
                return entry.getLong("currentperiod");
            }
        }
        return null;
    }
}
