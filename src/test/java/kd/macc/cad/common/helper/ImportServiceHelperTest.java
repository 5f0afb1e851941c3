/*
 * Tests the org, cost center and collection-config lookups used when importing source bills into
 * cost bills, each test starting from a cleared in-memory store. Small helpers save orgs with
 * their structure view, org relations from an accounting org, cost config plans and collection
 * configs. The tests then check which production and inventory orgs and which cost centers an
 * accounting org reaches, which configs the nearest plan supplies, the query filters built from a
 * config, and the completion ranges for each cost center.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.dto.CollectReport;

public class ImportServiceHelperTest {

    /**
     * Saves an org and its structure row in the given view under the given parent, and returns the
     * org id.
     */
    private static long org(String name, String view, long parent) {
        long id = save("bos_org", "name", name).getLong("id");
        save("bos_org_structure", "org", id, "view", view, "parent", parent);
        return id;
    }

    /**
     * Relates an org of view type 10 to another org in the given view type.
     */
    private static void relate(long from, long to, String toView) {
        save("bos_org_orgrelation", "fromorg", from, "fromviewtype", "10", "toorg", to, "toviewtype", toView);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The production and inventory orgs of the accounting org's catalogue, and the cost centers the user's data rule keeps. */
    @Test
    public void permittedOrgsOfAccountingOrg() {
        long acc = org("ACC", "10", 0L);
        long pro = org("PRO", "04", 0L);
        long both = org("BOTH", "04", 0L);
        // BOTH gets a second structure row, so it sits in both view 04 and view 05.
        save("bos_org_structure", "org", both, "view", "05", "parent", 0L);
        long inv = org("INV", "05", 0L);
        // An org in view 04 with no relation to ACC, so it must not appear in any result.
        org("ELSEWHERE", "04", 0L);
        relate(acc, pro, "04");
        relate(acc, both, "04");
        relate(acc, both, "05");
        relate(acc, inv, "05");

        // Only orgs related in view 04 count here, in the order the relations were saved.
        assertEquals(Arrays.asList(pro, both), ImportServiceHelper.getUserHasPermProOrgsByAccOrg(acc, "aca_matalloc", "aca"));
        // Both views are returned, and BOTH is listed once despite its two relations; the asserted
        // order puts INV first.
        assertEquals(Arrays.asList(inv, pro, both), ImportServiceHelper.getUserHasPermOrgsByAccOrg(acc));
        List<ComboItem> items = ImportServiceHelper.getPermProOrgsByAccOrg(acc, "aca_matalloc", "aca");
        assertEquals(2, items.size());
        // Each combo item carries the org id as a string value.
        assertEquals(String.valueOf(pro), items.get(0).getValue());
        long cc1 = save("bos_costcenter", "number", "CC1").getLong("id");
        long cc2 = save("bos_costcenter", "number", "CC2").getLong("id");
        save("bos_costcentersourcemap", "costcenter", cc1);
        save("bos_costcentersourcemap", "costcenter", cc2);
        Set<Long> centers = new HashSet<>(Arrays.asList(cc1, cc2));
        // With no data rule saved for the user, every given cost center is kept.
        assertEquals(new HashSet<>(centers), new HashSet<>(ImportServiceHelper.getCostCenterByDataRule(1L,
                Collections.singletonList(acc), centers, "cad_factnedoutputbill", "sca")));
        // Once the user has a rule on this entity that filters by cost center number CC1, only CC1
        // is kept.
        save("perm_datarule", "user", 1L, "entitynum", "cad_factnedoutputbill", "filter", "costcenter.number = 'CC1'");
        assertEquals(Collections.singletonList(cc1), ImportServiceHelper.getCostCenterByDataRule(1L,
                Collections.singletonList(acc), centers, "cad_factnedoutputbill", "sca"));
    }

    /**
     * Saves a sca plan for the org and the target bill; the varargs are pairs of use status and
     * config id, one config row per pair.
     */
    private static DynamicObject plan(long org, String calMethod, long dimension, Object... statusAndConfigs) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_costconfigplan");
        plan.set("org", org);
        plan.set("appnum", "sca");
        plan.set("costbill", "cad_factnedoutputbill");
        plan.set("calmethod", calMethod);
        plan.set("costcalcdimension", dimension);
        for (int i = 0; i < statusAndConfigs.length; i += 2) {
            DynamicObject row = plan.getDynamicObjectCollection("configinfoentity").addNew();
            row.set("usestatus", statusAndConfigs[i]);
            row.set("costconfig", statusAndConfigs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    private static long config(String... costAndSourceFields) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cad_costcollectconfig");
        config.set("sourcebill", "im_productinbill");
        // The filter JSON keeps source bills whose billstatus equals C.
        config.set("filter_tag", "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\","
                + "\"value\":[{\"value\":\"C\"}]}]}");
        // The varargs are pairs of cost field and source field, one mapping row per pair.
        for (int i = 0; i < costAndSourceFields.length; i += 2) {
            DynamicObject row = config.getDynamicObjectCollection("fieldmapentity").addNew();
            row.set("costfield", costAndSourceFields[i]);
            row.set("sourcefield", costAndSourceFields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
        return config.getLong("id");
    }

    /** The nearest org's collection configs, their mappings and filters select the source bills; bill ranges by cost center. */
    @Test
    public void collectionConfigsSelectSourceBills() {
        long parent = org("P", "10", 0L);
        long acc = org("C", "10", parent);
        long dimension = MemoryStore.nextId();
        // own maps cost center and book date one to one, while inherited maps cost center from the
        // source field dept.
        long own = config("costcenter", "costcenter", "bookdate", "bookdate");
        long inherited = config("costcenter", "dept");
        // off is a bare id with no saved config, placed in a row with use status 0.
        long off = MemoryStore.nextId();
        plan(acc, "A", dimension, "1", own, "0", off);
        // The parent's method-A plan is shadowed by the child's own method-A plan, so its empty
        // config is not returned.
        plan(parent, "A", dimension, "1", config());
        // The parent's method-B plan has no counterpart on the child, so its config is inherited.
        plan(parent, "B", dimension, "1", inherited);

        Set<Long> all = new HashSet<>();
        // all is filled as a side effect with the config ids of the chosen plans, active or not.
        List<DynamicObject> configs = ImportServiceHelper.getCollConfigs(acc, null, Collections.singleton(dimension),
                "cad_factnedoutputbill", "sca", all, null);
        Set<Long> ids = new HashSet<>();
        configs.forEach(config -> ids.add(config.getLong("id")));
        // Only configs from rows with use status 1 come back.
        assertEquals(new HashSet<>(Arrays.asList(own, inherited)), ids);
        // off is collected although it is inactive, while the shadowed parent config is not.
        assertEquals(new HashSet<>(Arrays.asList(own, inherited, off)), all);
        Map<Long, Map<String, String>> mappings = ImportServiceHelper.getCollConfigMappingMap(configs);
        assertEquals("dept", mappings.get(inherited).get("costcenter"));
        Map<Long, List<QFilter>> filterMap = ImportServiceHelper.getCollConfigFilterMap(configs, "cad_factnedoutputbill");

        Date now = new Date();
        // Of the four bills only this one has cost center 21, status C and a current book date;
        // the others fail on cost center, on status, and on a book date 400 days back.
        long match = save("im_productinbill", "costcenter", 21L, "billstatus", "C", "bookdate", now).getLong("id");
        save("im_productinbill", "costcenter", 22L, "billstatus", "C", "bookdate", now);
        save("im_productinbill", "costcenter", 21L, "billstatus", "A", "bookdate", now);
        save("im_productinbill", "costcenter", 21L, "billstatus", "C", "bookdate", new Date(now.getTime() - 400L * 86400000L));
        // The order of the configs is not fixed, so the own config is picked by id.
        DynamicObject ownConfig = configs.get(0).getLong("id") == own ? configs.get(0) : configs.get(1);
        // The filters come from the own config's mapping and its billstatus filter, scoped to cost
        // center 21.
        List<QFilter> filters = ImportServiceHelper.getSrcQFilters(acc, Collections.singletonList(21L), null, ownConfig,
                filterMap, mappings.get(own), new HashMap<>(), new HashMap<>(), null, null, null, null, "sca", null,
                new CollectReport());
        List<Long> found = new ArrayList<>();
        QueryServiceHelper.query("im_productinbill", "id", filters.toArray(new QFilter[0]))
                .forEach(row -> found.add(row.getLong("id")));
        assertEquals(Collections.singletonList(match), found);

        // Cost center 21 has its own setting with two range codes.
        save("cad_sysparam", "accountorg", acc, "appnum", "sca", "costcenter", 21L, "completecollectrange", "SCGD,WIPCOMPELETE");
        // The setting under cost center 0 is the one applied to 22, which has no setting of its
        // own.
        save("cad_sysparam", "accountorg", acc, "appnum", "sca", "costcenter", 0L, "completecollectrange", "PRO_GET");
        CollectReport report = new CollectReport();
        Map<String, List<Long>> ranges = ImportServiceHelper.getInnerSys(acc, Arrays.asList(21L, 22L),
                "completecollectrange", "sca", report);
        // Each range code maps to source bill entities, keyed by entity name, with the cost
        // centers that use them; the two settings together yield six entities.
        assertEquals(Collections.singletonList(21L), ranges.get("pom_mftorder"));
        assertEquals(Collections.singletonList(21L), ranges.get("im_mdc_mftreturnbill"));
        assertEquals(Collections.singletonList(22L), ranges.get("im_mdc_mftfeedorder"));
        assertEquals(6, ranges.size());
        // The report records which range code applied to cost center 22.
        assertEquals("PRO_GET", report.getCcRangeMap().get(22L));
    }

    /** A voucher config of the manufacturing fee bill without a cost center mapping selects no vouchers. */
    @Test
    public void voucherConfigWithoutCostCenterMapping() {
        // The config names the manufacturing fee bill and the voucher source but has no field
        // mapping rows.
        DynamicObject config = save("cad_costcollectconfig", "costbill", "cad_mfgfeebill", "sourcebill", "gl_voucher");
        save("gl_voucher", "billstatus", "C");
        List<QFilter> filters = ImportServiceHelper.getSrcQFiltersForNoTime(MemoryStore.nextId(), Collections.singletonList(21L),
                null, config, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null, null, "sca", null,
                new CollectReport(), null);
        // Even an audited voucher is not selected, so a config with no cost center mapping yields
        // no rows.
        assertEquals(0, QueryServiceHelper.query("gl_voucher", "id", filters.toArray(new QFilter[0])).size());
    }
}
