/*
 * Checks CostBomRouteRefreshHelper refreshing the cost BOM settings and route settings of a
 * calculation org under its auto-exec rule. The rule names the org as its own source org and a
 * cost type. Cost BOMs of M-1 share keycol K1 with audit days 1 and 5, one BOM of M-2 has K2, and
 * one audited route exists for M-2. Both refresh calls return counts, and every refresh is
 * expected to leave a data-change record. Each test gets fresh org ids and user "7", and the
 * context is reset afterwards.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class CostBomRouteRefreshHelperTest {

    /**
     * Set in setUp for each test and read by costBom, so helpers and assertions share the same
     * orgs.
     */
    private long calOrg;
    private long manuOrg;

    /**
     * Saves the material, sets masterid to its id and saves again; only the id is returned.
     */
    private static long material(String number) {
        DynamicObject mat = BusinessDataServiceHelper.newDynamicObject("bd_material");
        mat.set("number", number);
        save(mat).set("masterid", mat.getLong("id"));
        return save(mat).getLong("id");
    }

    /**
     * Saves an audited, enabled cost BOM of calOrg for manuOrg. The day sets the audit date within
     * one month, so a larger day marks the later BOM for the same material and keycol.
     */
    @SuppressWarnings("deprecation")
    private long costBom(long mat, String keycol, int day) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("cad_costbom");
        bom.set("createorg", calOrg);
        bom.set("manuorg", manuOrg);
        bom.set("material", mat);
        bom.set("keycol", keycol);
        bom.set("status", "C");
        bom.set("enable", "1");
        bom.set("auditdate", new Date(125, 0, day));
        return save(bom).getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        RequestContext.get().setUserId("7");
        // Both orgs are only ids; no org objects are stored.
        calOrg = MemoryStore.nextId();
        manuOrg = MemoryStore.nextId();
    }

    @After
    public void tearDown() {
        RequestContext.set(null);
    }

    /** The org's rule moves an old BOM setting to the latest cost BOM, adds missing BOM and route settings. */
    @Test
    @SuppressWarnings("deprecation")
    public void refreshBomAndRouteByOrgRule() {
        DynamicObject costType = save(BusinessDataServiceHelper.newDynamicObject("cad_costtype"));
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cad_autoexecrulesetting");
        rule.set("autoexecorg", calOrg);
        rule.set("costtype", costType);
        DynamicObject ruleRow = rule.getDynamicObjectCollection("entryentity").addNew();
        ruleRow.set("sourceorg", calOrg);
        save(rule);
        long mat1 = material("M-1");
        long mat2 = material("M-2");
        long oldBom = costBom(mat1, "K1", 1);
        long newBom = costBom(mat1, "K1", 5);
        long bom2 = costBom(mat2, "K2", 3);
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cad_bomsetting");
        setting.set("costtype", costType.getLong("id"));
        setting.set("enable", "1");
        setting.set("material", mat1);
        setting.set("keycol", "K1");
        // The existing setting points at the older K1 BOM, from audit day 1; the refresh is
        // expected to move it to the day-5 BOM.
        setting.set("bom", oldBom);
        long settingId = save(setting).getLong("id");
        DynamicObject router = BusinessDataServiceHelper.newDynamicObject("cad_router");
        router.set("createorg", calOrg);
        router.set("manuorg", manuOrg);
        router.set("material", mat2);
        router.set("processtype", "A");
        router.set("status", "C");
        router.set("enable", "1");
        // Deprecated constructor: year minus 1900 and a zero-based month, hence the suppression.
        router.set("audittime", new Date(125, 0, 2));
        long routerId = save(router).getLong("id");

        // Afterwards the settings reference exactly newBom and bom2: the moved M-1 setting and one
        // for M-2's BOM. The single route setting is for the M-2 route.
        assertEquals(2, CostBomRouteRefreshHelper.refreshBom(calOrg));
        assertEquals(1, CostBomRouteRefreshHelper.refreshRoute(calOrg));

        assertEquals(newBom, MemoryStore.get("cad_bomsetting", settingId).getLong("bom.id"));
        Set<Long> boms = new HashSet<>();
        for (DynamicObject row : MemoryStore.list("cad_bomsetting")) {
            boms.add(row.getLong("bom.id"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(newBom, bom2)), boms);
        assertEquals(1, MemoryStore.list("cad_routersetting").size());
        DynamicObject routerSetting = MemoryStore.list("cad_routersetting").get(0);
        assertEquals(routerId, routerSetting.getLong("router.id"));
        assertEquals(mat2, routerSetting.getDynamicObjectCollection("materialentry").get(0).getLong("material.id"));
        // Three change records, matching the two BOM refreshes and one route refresh counted
        // above.
        assertEquals(3, MemoryStore.list("cad_calcdatachange").size());
        // Numbers are separated by newlines; M-3 matches no material, so only M-2's id comes back.
        assertEquals(Collections.singleton(mat2),
                CostBomRouteRefreshHelper.getMaterialIds(calOrg, "M-2\nM-3", "cad_bomsetting"));
    }
}
