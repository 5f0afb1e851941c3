// Stand-in for the host platform's API (kd.bos.servicehelper): in-memory, only the members this library calls.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.stub.bizservice.ActCostCalcService;
import kd.bos.stub.bizservice.CalCostPriceService;
import kd.bos.stub.bizservice.MatCostInfoPriceService;
import kd.bos.stub.bizservice.MatCostInfoService;
import kd.bos.stub.bizservice.MfgFeeService;
import kd.bos.stub.bizservice.ProConfigListQueryService;
import kd.bos.stub.bizservice.RecordCalcDataChangeService;
import kd.bos.stub.bizservice.SubElementAndMatService;

/**
 * Calls a service of another application by name. The stand-in routes each service this library
 * calls to its replacement in kd.bos.stub.bizservice; any other service fails loudly.
 */
public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        String route = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        Object[] a = paras == null ? new Object[0] : paras;
        switch (route) {
            case "macc/cad/mfgFeeService.importMfgBills":
                args(route, a, 5);
                return MfgFeeService.importMfgBills((Long) a[0], (Set<Long>) a[1], (List<Long>) a[2], (String) a[3],
                        (Map<String, Object>) a[4]);
            case "macc/cad/MatCostInfoService.getMatCost":
                args(route, a, 2);
                return MatCostInfoService.getMatCost((List<Map<String, Object>>) a[0], (Long) a[1]);
            case "macc/cad/MatCostInfoPriceService.getMatCost":
                args(route, a, 5);
                return MatCostInfoPriceService.getMatCost((List<Map<String, Object>>) a[0], (Long) a[1], (Long) a[2],
                        (String) a[3], (String) a[4]);
            case "macc/cad/SubElementAndMatService.getSubElementByOrg":
                args(route, a, 4);
                return SubElementAndMatService.getSubElementByOrg((Long) a[0], (Set<Long>) a[1], (Date) a[2],
                        (Boolean) a[3]);
            case "macc/cad/RecordCalcDataChangeService.recordCalcChangedData":
                args(route, a, 3);
                return RecordCalcDataChangeService.recordCalcChangedData((String) a[0], (List<Object>) a[1],
                        (String) a[2]);
            case "macc/aca/ActCostCalcService.getPeriodCalcCostObjetIds":
                args(route, a, 4);
                return ActCostCalcService.getPeriodCalcCostObjetIds((Long) a[0], (Long) a[1], (Long) a[2], (Long) a[3]);
            case "fi/cal/CalCostPriceService.getPeriodBeginCostPriceByCache":
                args(route, a, 5);
                return CalCostPriceService.getPeriodBeginCostPriceByCache((Long) a[0], (Long) a[1], (Set<Long>) a[2],
                        (Set<Long>) a[3], (Boolean) a[4]);
            case "mmc/pdm/proConfigListQueryService.getBatchProdConfigListByFeature":
                args(route, a, 1);
                return ProConfigListQueryService.getBatchProdConfigListByFeature((String) a[0]);
            case "mmc/pdm/proConfigListQueryService.clearConfigBomExpandCache":
                args(route, a, 1);
                ProConfigListQueryService.clearConfigBomExpandCache((String) a[0]);
                return null;
            // Only the nine routes above answer in this stub, and any other route throws, whereas
            // the platform's helper passes the call to whatever service the named cloud and app
            // publish.
            default:
                throw new UnsupportedOperationException("Business service " + route
                        + " has no stand-in in this host; only the services this library calls are routed.");
        }
    }

    private static void args(String route, Object[] a, int count) {
        if (a.length != count) {
            throw new IllegalArgumentException("Business service " + route + " takes " + count + " arguments, got "
                    + a.length);
        }
    }
}
