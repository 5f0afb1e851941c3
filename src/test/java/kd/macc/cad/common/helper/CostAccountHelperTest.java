/*
 * Checks two CostAccountHelper lookups against an in-memory store: the main cost account an org
 * uses for an application, and the import date scope taken from an account's current period. The
 * start-standard-cost bill lists three enabled, initialised accounts with the main one in the
 * middle, so taking the first or last row would not pass. Only the main account gets a system
 * control entry, which is why the other account's scope comes back empty.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class CostAccountHelperTest {

    /**
     * Saves an enabled cost account; the main flag is the only thing that tells the three accounts
     * apart.
     */
    private static long account(boolean main) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        account.set("enable", true);
        account.set("ismainaccount", main);
        return save(account).getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The org's main account, and the import date scope of an account's current period. */
    @Test
    @SuppressWarnings("deprecation")
    public void mainAccountOfOrgAndImportScopeOfCurrentPeriod() {
        // The org is only an id; no org object is stored.
        long org = MemoryStore.nextId();
        long second = account(false);
        long main = account(true);
        long first = account(false);
        DynamicObject startCost = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        startCost.set("appnum", "sca");
        startCost.set("org", org);
        // Rows are added in the order second, main, first, so only the ismainaccount flag can
        // single out main.
        for (long account : new long[]{second, main, first}) {
            DynamicObject row = startCost.getDynamicObjectCollection("entryentity").addNew();
            row.set("costaccount", account);
            row.set("isenabled", true);
            row.set("isinit", true);
        }
        save(startCost);
        assertEquals(Long.valueOf(main), CostAccountHelper.getCostAccountByOrg(org, "sca"));

        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
        // these are the first and last days of one January; this is why the method suppresses
        // deprecation.
        Date begin = new Date(125, 0, 1);
        Date end = new Date(125, 0, 31);
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("begindate", begin);
        period.set("enddate", end);
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        DynamicObject entry = ctrl.getDynamicObjectCollection("entry").addNew();
        entry.set("costaccount", main);
        // The period is saved and linked as the current period of the main account's entry.
        entry.set("currentperiod", save(period));
        save(ctrl);

        // The scope is a list of maps with "start" and "end" keys, here one map for the single
        // period.
        List<Map<String, Date>> scope = CostAccountHelper.getImportScopeDate(main, "sca");
        assertEquals(1, scope.size());
        assertEquals(begin, scope.get(0).get("start"));
        assertEquals(end, scope.get(0).get("end"));
        // The account "first" has no control entry, so its scope is an empty list rather than
        // null.
        assertTrue(CostAccountHelper.getImportScopeDate(first, "sca").isEmpty());
    }
}
