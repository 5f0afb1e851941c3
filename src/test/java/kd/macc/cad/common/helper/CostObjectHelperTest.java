/*
 * Exercises CostObjectHelper against an in-memory store. It covers finding cost object rules for
 * an org and cost center, grouping cost centers by rule, and building cost objects from order rows
 * and materials. It also covers reading existing and settled cost objects, resolving an order's
 * cost center through its operations, bulk-setting cost centers, and opening source orders from a
 * view. Each test clears the store and seeds its own rows through `saved`, which saves so rows get
 * ids. Built objects are saved back so later lookups in the same test find them, and repeating a
 * build then returns null.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormViewStub;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class CostObjectHelperTest {

    /**
     * Milliseconds in one day, used to place validity ranges around the current time.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** Saves a new object of the entity with the given name/value pairs. */
    private static DynamicObject saved(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs alternate name and value; every name needs a value after it, or pairs[i + 1] goes
        // out of range.
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Saves an enabled, audited rule with costcalcdimension 7. A costCenter of 0L makes an
     * org-level rule; objruleass shows up as the leading "R-" of numbers built under the
     * cost-center rule below.
     */
    private static long rule(long org, long costCenter, String bizType, String numberAss, String numberExt) {
        return saved("cad_costobjectrule", "accountorg", org, "costcenter", costCenter, "biztype", bizType,
                "enable", true, "status", "C", "costcalcdimension", 7L, "objruleass", numberAss,
                "objrulenameass", "", "rulenumberext", numberExt, "rulenameext", "CRN_CPMC").getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Cost-center rule before the org rule, grouping by calculation method, numbering built objects. */
    @Test
    public void rulesGroupCostCentersAndBuildCostObjects() {
        long org = MemoryStore.nextId();
        long cc1 = saved("bos_costcenter", "number", "CC01", "name", "Assembly").getLong("id");
        long cc2 = saved("bos_costcenter", "number", "CC02", "name", "Paint").getLong("id");
        // An org-level "RO" rule, then a rule just for cc1 with biztype "SO".
        long orgRule = rule(org, 0L, "RO", "", "");
        long ccRule = rule(org, cc1, "SO", "R", "CR_CPBM");
        // cc1 gets its own rule over the org rule, while cc2 has none and falls back to the org
        // rule; the org may also be passed as a string.
        assertEquals(ccRule, CostObjectHelper.getRuleBy(org, cc1).getLong("id"));
        assertEquals(orgRule, CostObjectHelper.getRuleBy(String.valueOf(org), cc2).getLong("id"));

        List<Long> centers = Arrays.asList(cc1, cc2);
        Map<String, List<Long>> groups = new HashMap<>();
        // Group keys are the org id followed directly by the biztype, e.g. an org id of 5 and "SO"
        // give "5SO".
        groups.put(org + "SO", Collections.singletonList(cc1));
        groups.put(org + "RO", Collections.singletonList(cc2));
        assertEquals(groups, CostObjectHelper.groupCostCenterByRules(org, centers, CostObjectHelper.getRulesMap(org, centers)));
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(org, centers);
        // Keys join org, optional cost center, biztype and costcalcdimension with "@": the org
        // rule gives "org@RO@7" and the cc1 rule "org@cc1@SO@7".
        assertEquals(new HashSet<>(Arrays.asList(org + "@RO@7", org + "@" + cc1 + "@SO@7")), objRules.keySet());
        // This overload must give the same grouping from the rule map alone.
        assertEquals(groups, CostObjectHelper.groupCostCenterByRules(centers, objRules));

        DynamicObject mat = BusinessDataServiceHelper.newDynamicObject("bd_material");
        mat.set("number", "M01");
        mat.set("name", "Bolt");
        mat.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectprice", true);
        SaveServiceHelper.save(new DynamicObject[]{mat});
        // masterid is set after the save and kept on the in-memory material that is passed to the
        // builder later.
        mat.set("masterid", mat.getPkValue());
        // The id is assigned explicitly; the value holds the aux property values as JSON.
        DynamicObject aux = saved("bd_flexauxprop", "id", MemoryStore.nextId(), "value", "{\"f1\":\"red\"}");
        DynamicObject order = saved("om_mftorder", "billno", "MO001");
        DynamicObject orderEntry = order.getDynamicObjectCollection("treeentryentity").addNew();
        for (Object[] kv : new Object[][]{{"seq", 3}, {"material", mat.getPkValue()}, {"auxproperty", aux.getPkValue()}}) {
            orderEntry.set((String) kv[0], kv[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
        // The row carries the order fields under these aliases; billtype is added after the query,
        // since it is not one of the queried fields.
        DynamicObject bill = QueryServiceHelper.queryOne("om_mftorder", "billno,treeentryentity.id entryId,"
                + "treeentryentity.seq entryseq,treeentryentity.material material,"
                + "treeentryentity.material.number materialNumber,treeentryentity.material.name materialName", null);
        bill.set("billtype", "om_mftorder");
        DynamicObject ccRuleRow = CostObjectHelper.getRuleBy(org, cc1);
        // Under the cc1 rule the billno is "R", cost center number, order billno, entry seq 3 and
        // material number joined by "-". The name uses center name, billno, seq and material name.
        // An om_mftorder bill type gives isoutsource true.
        DynamicObject costObject = CostObjectHelper.wrapBillObject4Save(cc1, ccRuleRow, bill, new HashMap<>());
        assertEquals("R-CC01-MO001-3-M01", costObject.getString("billno"));
        assertEquals("Assembly-MO001-3-Bolt", costObject.getString("name"));
        assertTrue(costObject.getBoolean("isoutsource"));
        assertEquals(aux.getLong("id"), costObject.getLong("auxpty"));
        // With items "YDDH,YDHH,CP" the name helper returns number and name without the rule's "R"
        // prefix.
        assertArrayEquals(new String[]{"CC01-MO001-3-M01", "Assembly-MO001-3-Bolt"},
                CostObjectHelper.getCostObjectName(costObject, "YDDH,YDHH,CP"));
        // A map from the org to a set holding this entry's id makes the build return null.
        assertNull(CostObjectHelper.wrapBillObject4Save(cc1, ccRuleRow, bill,
                Collections.singletonMap(String.valueOf(org), Collections.singleton(orderEntry.getLong("id")))));
        // Built objects saved, one for the material without version; the existing objects by material
        bill.set("isenablematerialversion", true);
        // With material versions enabled, BOM 77 becomes the bom version, so the second object
        // differs from the first only by version.
        bill.set("bom", 77L);
        SaveServiceHelper.save(new DynamicObject[]{costObject,
                CostObjectHelper.wrapBillObject4Save(cc1, ccRuleRow, bill, new HashMap<>())});
        // Keys read "material@bomversion@auxpty"; %s takes the version, 0 for the first object and
        // 77 for the second.
        String matAux = mat.getPkValue() + "@%s@" + aux.getPkValue();
        assertEquals(Collections.singletonMap(org + "" + cc1, Arrays.asList(String.format(matAux, 0), String.format(matAux, 77))),
                CostObjectHelper.getExistCostObjectMaterialMap(org, Collections.singletonList(cc1), false));
        // The same keys come back prefixed with the cost center id.
        assertEquals(new HashSet<>(Arrays.asList(cc1 + "@" + String.format(matAux, 0), cc1 + "@" + String.format(matAux, 77))),
                CostObjectHelper.getExistCostObjectMapForMaterial(org, Collections.singletonList(cc1), "sca").keySet());

        // cc2 maps to manufacturing org 5 and falls back to the org rule, which has no prefix;
        // producenum P9 ends both the billno and the name.
        DynamicObject matObject = CostObjectHelper.wrapMaterialObject4Save(Collections.singletonMap(cc2, 5L), cc2,
                CostObjectHelper.getRuleBy(org, cc2), Collections.singletonMap("producenum", "P9"), mat);
        assertEquals("CC02-M01-P9", matObject.getString("billno"));
        assertEquals("Paint-Bolt-P9", matObject.getString("name"));
        assertEquals(5L, matObject.getLong("manuorg"));
        SaveServiceHelper.save(new DynamicObject[]{matObject});
        // Once matObject is saved, the identical build returns null.
        assertNull(CostObjectHelper.wrapMaterialObject4Save(Collections.singletonMap(cc2, 5L), cc2,
                CostObjectHelper.getRuleBy(org, cc2), Collections.singletonMap("producenum", "P9"), mat));
    }

    /** Only the cost-affecting part of an aux property combination is kept, per material and method. */
    @Test
    public void effectAuxPropertyKeepsCostAffectingPart() {
        long org = MemoryStore.nextId();
        DynamicObject mat = BusinessDataServiceHelper.newDynamicObject("bd_material");
        // The material uses aux properties: f1 affects price and f2 does not.
        mat.set("isuseauxpty", true);
        for (Object[] kv : new Object[][]{{"f1", true}, {"f2", false}}) {
            DynamicObject entry = mat.getDynamicObjectCollection("auxptyentry").addNew();
            entry.set("auxpty", saved("bd_auxproperty", "flexfield", kv[0]).getPkValue());
            entry.set("isaffectprice", kv[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{mat});
        long matId = mat.getLong("id");
        DynamicObject src = saved("bd_flexauxprop", "id", MemoryStore.nextId(), "value", "{\"f1\":\"red\",\"f2\":\"XL\"}");

        // The result is the id of a stored combination holding only f1, the part that affects
        // price.
        long reduced = CostObjectHelper.getEffectCostAuxpty(mat, src);
        assertEquals("{\"f1\":\"red\"}", MemoryStore.get("bd_flexauxprop", reduced).getString("value"));
        // A second call returns the same id rather than a new combination.
        assertEquals(reduced, (long) CostObjectHelper.getEffectCostAuxpty(mat, src));
        // With a null map, "RO" gives the reduced combination and "SO" gives the source id
        // unchanged; "SO" with the material mapped to false gives 0L.
        assertEquals(reduced, (long) CostObjectHelper.getEffectCostAuxptyNew(mat, src, null, "RO"));
        assertEquals(src.getLong("id"), (long) CostObjectHelper.getEffectCostAuxptyNew(mat, src, null, "SO"));
        assertEquals(0L, (long) CostObjectHelper.getEffectCostAuxptyNew(mat, src, Collections.singletonMap(matId, false), "SO"));

        long plain = saved("bd_material", "isuseauxpty", false).getLong("id");
        long other = saved("bd_material", "isuseauxpty", false).getLong("id");
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("cal_bd_materialdimension");
        dimension.set("calorg", org);
        // The plain material's dimension includes "assist"; the other material's has only
        // "material".
        for (Object[] kv : new Object[][]{{plain, "material,assist"}, {other, "material"}}) {
            DynamicObject entry = dimension.getDynamicObjectCollection("entry").addNew();
            entry.set("material", kv[0]);
            entry.set("caldimension", saved("cal_bd_caldimension", "caldimension", kv[1]).getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{dimension});
        // matId is expected true from its own flags, plain true through its "assist" dimension,
        // and other false.
        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(matId, true);
        expected.put(plain, true);
        expected.put(other, false);
        assertEquals(expected, CostObjectHelper.getAssistAffectPriceMatMap(new HashSet<>(Arrays.asList(matId, plain, other)), org));
    }

    /** Existing cost objects by source entry and material, settled ones, cost center of an order by its operation. */
    @Test
    public void existingSettledAndSourceLookups() {
        long org = MemoryStore.nextId();
        long account = MemoryStore.nextId();
        long cc = saved("bos_costcenter", "accountorg", org, "enable", true, "orgduty", 4L).getLong("id");
        long mat = saved("bd_material", "number", "M01").getLong("id");
        // An open "RO" object for order entry 901 in bizstatus "A" and a settled "SO" object for
        // entry 902 in bizstatus "B", both for the same material, version 0 and aux 0.
        long open = saved("cad_costobject", "org", org, "costcenter", cc, "biztype", "RO", "billstatus", "C", "probill", 901L,
                "material", mat, "bomversion", 0L, "auxpty", 0L, "producenum", "P1", "bizstatus", "A").getLong("id");
        long settled = saved("cad_costobject", "org", org, "costcenter", cc, "biztype", "SO", "billstatus", "C", "probill", 902L,
                "material", mat, "bomversion", 0L, "auxpty", 0L, "producenum", "P2", "bizstatus", "B").getLong("id");
        saved("cad_costobjectaccount", "costobject", open, "costaccount", account, "bizstatus", "A");
        saved("cad_costobjectaccount", "costobject", settled, "costaccount", account, "bizstatus", "B");

        Map<Long, Long> probillCenters = new HashMap<>();
        // Only 901 is reported under the org, and the call also fills probillCenters with 901
        // mapped to cc.
        assertEquals(Collections.singletonMap(String.valueOf(org), Collections.singleton(901L)),
                CostObjectHelper.getExistCostObjectManuEntryIdsMap(org, null, Arrays.asList(901L, 902L), probillCenters));
        assertEquals(Collections.singletonMap(901L, cc), probillCenters);
        // Both entry ids come back, keyed by org id followed by cost center id.
        assertEquals(Collections.singletonMap(org + "" + cc, new HashSet<>(Arrays.asList(901L, 902L))),
                CostObjectHelper.getExistCostObjectProBillEntryids(org, Collections.singleton(cc)));
        // With true, the two objects yield a single "material@0@0" string.
        assertEquals(Collections.singletonMap(org + "" + cc, Collections.singletonList(mat + "@0@0")),
                CostObjectHelper.getExistCostObjectMaterialMap(org, Collections.singletonList(cc), true));
        // The listed fields, in order and joined by "@", make up each object's key.
        assertEquals(new HashSet<>(Arrays.asList("P1@" + mat, "P2@" + mat)), CostObjectHelper.getExistCostObjectMap(
                org, Collections.singletonList(cc), "producenum,material", "sca").get(org + "" + cc).keySet());
        // Settlement follows the bizstatus "B" of the object's cost object account.
        assertFalse(CostObjectHelper.isSettlement(open));
        assertTrue(CostObjectHelper.isSettlement(settled));
        assertEquals(Collections.singletonList(settled), CostObjectHelper.getSettlCostObject(Arrays.asList(open, settled)));
        // The account overload returns the settled objects of that account as a set.
        assertEquals(Collections.singleton(settled), CostObjectHelper.getSettlCostObject(account));

        long workCenter = MemoryStore.nextId();
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("org", org);
        DynamicObject orderEntry = order.getDynamicObjectCollection("treeentryentity").addNew();
        // A procedure entry that is transmitted and has a producing department.
        orderEntry.set("isprocedure", true);
        orderEntry.set("producedept", MemoryStore.nextId());
        orderEntry.set("transmittime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{order});
        DynamicObject tech = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        tech.set("billstatus", "C");
        // The route points at the order entry through mftentryseq, and its single operation is
        // valid and names the work center.
        tech.set("mftentryseq", orderEntry.getPkValue());
        DynamicObject operation = tech.getDynamicObjectCollection("oprentryentity").addNew();
        operation.set("oprworkcenter", workCenter);
        operation.set("oprinvalid", false);
        SaveServiceHelper.save(new DynamicObject[]{tech});
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bos_costcentersourcemap");
        map.set("costcenter", cc);
        // The source map is valid from one day ago to one day ahead and maps the work center, as
        // type mpdm_workcentre, to cc.
        map.set("effectdate", new Date(System.currentTimeMillis() - DAY));
        map.set("expdate", new Date(System.currentTimeMillis() + DAY));
        DynamicObject source = map.getDynamicObjectCollection("entryentity").addNew();
        source.set("sourcetype", "mpdm_workcentre");
        source.set("sourcedata", workCenter);
        SaveServiceHelper.save(new DynamicObject[]{map});

        DynamicObjectCollection bills = QueryServiceHelper.query("pom_mftorder", "org,treeentryentity.id entryId,"
                + "treeentryentity.isprocedure isprocedure,treeentryentity.producedept producedept,"
                + "treeentryentity.transmittime transmittime", null);
        // The order entry is mapped to the work center of its route's operation.
        Map<Long, Long> workCenters = CostObjectHelper.getManuEntryIdAndWorkCenterMap(bills);
        assertEquals(Collections.singletonMap(orderEntry.getLong("id"), workCenter), workCenters);
        // The scope reaches two days either side of now, so it covers the map's validity range.
        Map<String, Date> scope = new HashMap<>();
        scope.put("start", new Date(System.currentTimeMillis() - 2 * DAY));
        scope.put("end", new Date(System.currentTimeMillis() + 2 * DAY));
        Map<String, List<DynamicObject>> centers = CostObjectHelper.getCenterByManuBill(bills.toArray(new DynamicObject[0]),
                Collections.singletonList(cc), workCenters, Collections.singletonList(scope));
        // Centers are keyed "workcenter@sourcetype".
        assertEquals(Collections.singleton(workCenter + "@mpdm_workcentre"), centers.keySet());
        // The chosen center row carries cc as its costcenter.
        assertEquals(cc, CostObjectHelper.getCostCenter(bills.get(0), centers, workCenters).getLong("costcenter"));
    }

    /** "center@object" pairs set the cost center of those cost objects only. */
    @Test
    public void updateCostObjectSetsCostCenters() {
        // Three cost objects, all starting with cost center 9.
        long[] objects = new long[3];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
            costObject.set("costcenter", 9L);
            SaveServiceHelper.save(new DynamicObject[]{costObject});
            objects[i] = costObject.getLong("id");
        }

        // Each string is "center@objectId"; the third object is not listed and keeps 9.
        CostObjectHelper.updateCostObject(new HashSet<>(Arrays.asList("31@" + objects[0], "32@" + objects[1])));

        long[] centers = new long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            centers[i] = BusinessDataServiceHelper.loadSingle(objects[i], "cad_costobject").getLong("costcenter");
        }
        assertArrayEquals(new long[]{31L, 32L, 9L}, centers);
    }

    /**
     * Saves one order with count empty entries and returns the entry ids in entry order.
     */
    private static long[] orderEntries(String entity, int count) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < count; i++) {
            order.getDynamicObjectCollection("treeentryentity").addNew();
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
        return order.getDynamicObjectCollection("treeentryentity").stream().mapToLong(e -> e.getLong("id")).toArray();
    }

    /** Up-look opens one production order as a bill, several outsourcing orders as a filtered list. */
    @Test
    public void uplookOpensSourceOrders() {
        long[] production = orderEntries("pom_mftorder", 2);
        long outsourced1 = orderEntries("om_mftorder", 1)[0];
        long outsourced2 = orderEntries("om_mftorder", 1)[0];
        Map<Boolean, Set<Long>> entries = new HashMap<>();
        entries.put(false, new HashSet<>(Arrays.asList(production[0], production[1])));
        entries.put(true, new HashSet<>(Arrays.asList(outsourced1, outsourced2)));
        FormViewStub view = new FormViewStub("cad_costobject", null);

        // Key false holds production entries and key true outsourcing entries. One form is
        // expected for each: a pom_mftorder bill, and a list whose filter value holds the two
        // outsourcing ids.
        CostObjectHelper.uplook(view, entries);

        assertEquals(2, view.getShownForms().size());
        for (FormShowParameter shown : view.getShownForms()) {
            if (shown instanceof BillShowParameter) {
                assertEquals("pom_mftorder", shown.getFormId());
            } else {
                assertEquals(2, ((List<?>) ((ListShowParameter) shown).getListFilterParameter().getFilter().getValue()).size());
            }
        }
        // An id no order has yields the fixed notification text shown in the assertion.
        CostObjectHelper.uplookBySource(view, Collections.singleton(-1L), "om_mftorder");
        assertEquals(Collections.singletonList("没有关联的数据。"), view.getErrorNotifications());
    }
}
