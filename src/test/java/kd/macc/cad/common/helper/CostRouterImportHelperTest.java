/*
 * Tests syncing audited manufacturing routes into cost routes through the user's saved sync rule.
 * Each test clears the store and sets request user 7, the same id that the saved rule carries in
 * its user field. The first test passes the manufacturing org explicitly and checks every copied
 * field. The second passes no org and relies on an org relation instead. syncRoute reports its
 * outcome as strings in a map, with the copied count under "qty".
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class CostRouterImportHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        RequestContext.get().setUserId("7");
    }

    @After
    public void tearDown() {
        RequestContext.set(null);
    }

    /** The rule's audited main routes of the manufacturing org become cost routes with their stages. */
    @Test
    @SuppressWarnings("deprecation")
    public void syncRouteCopiesRoutes() {
        // Org ids are only drawn from the store's counter, because no org records are needed for
        // these ids.
        long useOrg = MemoryStore.nextId();
        long manuOrg = MemoryStore.nextId();
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cad_syncrulesave");
        rule.set("user", 7L);
        rule.set("savetype", "B");
        rule.set("processtype", "A");
        rule.set("ismainprocroute", true);
        save(rule);
        // The stage is saved first so the activity can reference it. Every copied activity row
        // must carry this stage.
        DynamicObject stage = save(BusinessDataServiceHelper.newDynamicObject("cad_processstage"));
        DynamicObject activity = BusinessDataServiceHelper.newDynamicObject("bd_activity");
        activity.set("processstage", stage);
        save(activity);

        Map<String, Long> sources = new HashMap<>();
        for (String number : new String[]{"R-1", "R-2"}) {
            DynamicObject mat = BusinessDataServiceHelper.newDynamicObject("bd_material");
            mat.set("number", number + "-M");
            // masterid is set after the first save because the id only exists then. The second
            // save, inside route.set below, stores it.
            save(mat).set("masterid", mat.getLong("id"));
            DynamicObject route = BusinessDataServiceHelper.newDynamicObject("pdm_route");
            route.set("number", number);
            route.set("createorg", manuOrg);
            route.set("processtype", "A");
            route.set("ismainprocess", true);
            route.set("status", "C");
            route.set("enable", "1");
            route.set("material", save(mat));
            route.set("audittime", new Date(125, 0, 10));
            // Each route gets one process row holding one activity row, so the copy's first
            // activity row can be checked for its stage.
            route.getDynamicObjectCollection("processentry").addNew()
                    .getDynamicObjectCollection("actentryentity").addNew().set("activity", activity);
            sources.put(number, save(route).getLong("id"));
        }

        // The org list names the manufacturing org directly. The third argument is null.
        Map<String, String> result = CostRouterImportHelper.syncRoute(useOrg, Collections.singletonList(manuOrg), null);

        assertEquals("success", result.get("status"));
        assertEquals("2", result.get("qty"));
        List<DynamicObject> routers = MemoryStore.list("cad_router");
        assertEquals(2, routers.size());
        for (DynamicObject router : routers) {
            String number = router.getString("number");
            assertEquals(sources.get(number), Long.valueOf(router.getLong("sourceid")));
            // The cost route's sync time must equal the source route's audit time.
            assertEquals(new Date(125, 0, 10), router.getDate("synctime"));
            // The copy belongs to the using org, while manuorg keeps the route's manufacturing
            // org.
            assertEquals(useOrg, router.getLong("createorg.id"));
            assertEquals(manuOrg, router.getLong("manuorg"));
            assertEquals(number + "-M", router.getString("material.number"));
            // keycol must be filled in, whatever its value.
            assertFalse(router.getString("keycol").isEmpty());
            assertEquals(stage.getLong("id"), router.getDynamicObjectCollection("processentry").get(0)
                    .getDynamicObjectCollection("actentryentity").get(0).getLong("processstage.id"));
        }
    }

    /** With no org passed, a route of a related org is synced though another org has a cost route of its number. */
    @Test
    public void relatedOrgRouteIsSyncedDespiteSameNumberElsewhere() {
        long useOrg = MemoryStore.nextId();
        long manuOrg = MemoryStore.nextId();
        // This relation is the only link between manuOrg and useOrg, because the org list passed
        // below is empty.
        save("bos_org_orgrelation", "fromorg", useOrg, "fromviewtype", "10", "toorg", manuOrg, "toviewtype", "04");
        // The rule also enables incremental sync.
        save("cad_syncrulesave", "user", 7L, "savetype", "B", "processtype", "A", "ismainprocroute", true,
                "isincrementsync", true);
        // An existing cost route numbered R-1 under an unrelated manufacturing org must not stop
        // the new route from being synced; qty must still be 1.
        save("cad_router", "number", "R-1", "manuorg", MemoryStore.nextId());
        save("pdm_route", "number", "R-1", "createorg", manuOrg, "processtype", "A", "ismainprocess", true,
                "status", "C", "enable", "1", "audittime", new Date());

        Map<String, String> result = CostRouterImportHelper.syncRoute(useOrg, Collections.emptyList(), null);

        assertEquals("1", result.get("qty"));
    }
}
