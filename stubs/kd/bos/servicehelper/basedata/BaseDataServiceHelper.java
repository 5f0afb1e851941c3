// Stand-in for the host platform's API (kd.bos.servicehelper.basedata): base data is shared by
// every org, so its filters let every record through; exchange rates come from the store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** Shared base data: the control strategy the library itself treats as visible to all orgs. */
    private static final String SHARED = "5";

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("1", "=", 1);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("1", "=", 1);
    }

    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        return SHARED;
    }

    /** The org view controlling the entity; none, as no base data is controlled here. */
    public static DynamicObject getCtrlview(String entityNumber) {
        return null;
    }

    /**
     * "exchangeRate" (BigDecimal) and "quoteType" (Boolean) for source -> target currency on the date:
     * 1 for one currency, else the "bd_exrate_tree" record of the table ("exratetable"), "orgcur"
     * (source) and "cur" (target) with the latest "effectdate" not after the date, its "excval"
     * and "quotetype". An empty map when there is none.
     */
    public static Map<String, Object> getExchangeRateMap(Long sourceCurrency, Long targetCurrency, Long exRateTableId,
            Date date) {
        Map<String, Object> result = new HashMap<>();
        if (sourceCurrency != null && sourceCurrency.equals(targetCurrency)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId);
        filter.and("orgcur", "=", sourceCurrency);
        filter.and("cur", "=", targetCurrency);
        filter.and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval,quotetype",
                new QFilter[] {filter}, "effectdate desc");
        DynamicObject rate = rates.isEmpty() ? null : rates.get(0);
        if (rate != null) {
            result.put("exchangeRate", rate.getBigDecimal("excval"));
            result.put("quoteType", rate.getBoolean("quotetype"));
        }
        return result;
    }
}
