// Stand-in for the host platform's API (kd.bos.servicehelper.basedata): answers from the records in
// the store. A base-data record is visible to an org when that org created it ("createorg"), when it
// is shared to all ("ctrlstrategy" "5") or when it has no createorg. A "bd_ctrlstrategy" record
// ("entity", "ctrlview": a "bos_org_viewschema" record, "ctrlstrategy") gives an entity's control view
// and strategy; without one the entity has no control view and strategy "5". Exchange rates come from
// the store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Collections;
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

    /** Records created by one of the orgs, shared to all, or without a creating org. */
    private static QFilter visibleTo(List<Long> orgIds) {
        return new QFilter("createorg", "in", orgIds).or("createorg", "=", 0L).or("ctrlstrategy", "=", SHARED);
    }

    /** The entity's "bd_ctrlstrategy" record, or null. */
    private static DynamicObject ctrlStrategy(String entityNumber) {
        return QueryServiceHelper.queryOne("bd_ctrlstrategy", "ctrlview,ctrlstrategy",
                new QFilter("entity", "=", entityNumber).toArray());
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return visibleTo(Collections.singletonList(orgId));
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSelf) {
        return visibleTo(orgIds);
    }

    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        DynamicObject strategy = ctrlStrategy(entityNumber);
        String value = strategy == null ? null : strategy.getString("ctrlstrategy");
        return value == null || value.isEmpty() ? SHARED : value;
    }

    /** The org view schema controlling the entity; null when it has none. */
    public static DynamicObject getCtrlview(String entityNumber) {
        DynamicObject strategy = ctrlStrategy(entityNumber);
        if (strategy == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                new QFilter("id", "=", strategy.getLong("ctrlview")).toArray());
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
