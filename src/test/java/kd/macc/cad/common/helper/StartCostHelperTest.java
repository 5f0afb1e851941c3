/*
 * Checks StartCostHelper's lookups over cost-start records. `account` saves a cost account with a
 * name and an enable flag. `start` adds an entry row that links an account with its isenabled and
 * isinit flags. The test compares the accounts reported for an app, and the combo items built for
 * one org, against rows that each fail one condition.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class StartCostHelperTest {

    private static long account(String name, boolean enable) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        account.set("name", name);
        account.set("enable", enable);
        return save(account).getLong("id");
    }

    private static void start(DynamicObject startCost, long account, boolean enabled, boolean init) {
        // The row is added to the owner's entryentity and is stored only when the owner is saved
        // later.
        DynamicObject row = startCost.getDynamicObjectCollection("entryentity").addNew();
        row.set("costaccount", account);
        row.set("isenabled", enabled);
        row.set("isinit", init);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Enabled accounts of the app, and combo items of the org's enabled, initialised accounts. */
    @Test
    public void enabledAccountsAndItemsOfOrg() {
        long org = MemoryStore.nextId();
        long initA = account("A", true);
        long notInit = account("B", true);
        long disabled = account("C", false);
        long notEnabled = account("D", true);
        DynamicObject startCost = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        startCost.set("appnum", "sca");
        startCost.set("org", org);
        // Each row differs in one condition: B is not initialised, C's account is disabled and D's
        // row is not enabled. Only A meets all three.
        start(startCost, initA, true, true);
        start(startCost, notInit, true, false);
        start(startCost, disabled, true, true);
        start(startCost, notEnabled, false, true);
        save(startCost);
        // This record has the same org but app "aca", so its account E must not show up in the
        // "sca" results.
        DynamicObject otherApp = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        otherApp.set("appnum", "aca");
        otherApp.set("org", org);
        start(otherApp, account("E", true), true, true);
        save(otherApp);

        // getEnabledCostAccount needs an enabled row on an enabled account but ignores isinit, so
        // A and B qualify while C and D do not.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(initA, notInit)),
                StartCostHelper.getEnabledCostAccount("sca"));
        // Items also require isinit and the org, which leaves only A. The item value is the id as
        // a string and the caption is the account name.
        List<ComboItem> items = StartCostHelper.getCostAccountItems(org, "sca");
        assertEquals(1, items.size());
        assertEquals(String.valueOf(initA), items.get(0).getValue());
        assertEquals("A", items.get(0).getCaption().getLocaleValue());
        // An org with no cost-start record gives an empty list, not null.
        assertEquals(Collections.emptyList(), StartCostHelper.getCostAccountItems(MemoryStore.nextId(), "sca"));
    }
}
