/*
 * Tests how production-order rows become a weighted product group (merge group) and how that group
 * is saved, found again by its main material and reused. The same test also checks the lookup of
 * existing cost objects by org and cost center. The second test checks that weights come out right
 * when one weight map is shared across several groups. Each test clears the in-memory store and
 * sets request user 7 first, then clears the request context afterwards, so no data or user
 * carries over between tests.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class CostObjectProductGroupHelperTest {

    /**
     * Saves twice because the id exists only after the first save. The material is then made its
     * own master by copying that id into masterid.
     */
    private static long material() {
        DynamicObject mat = save(BusinessDataServiceHelper.newDynamicObject("bd_material"));
        mat.set("masterid", mat.getLong("id"));
        return save(mat).getLong("id");
    }

    /**
     * Builds one order entry row whose nodeid equals its entry id. A non-null pnode ties a
     * coproduct row to its main row's node, and null marks the main product. Every row points at
     * BOM 77, the id that the first test gives its saved BOM.
     */
    private static DynamicObject proBill(long bill, long entry, String type, long mat, Long pnode) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        row.set("id", bill);
        row.set("entryid", entry);
        row.set("nodeid", entry);
        row.set("pnodeid", pnode);
        row.set("producttype", type);
        row.set("material", mat);
        row.set("bomid", 77L);
        return row;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        RequestContext.get().setUserId("7");
    }

    @After
    public void tearDown() {
        RequestContext.set(null);
    }

    /** A work order's main and coproduct make a weighted merge group, found again once saved. */
    @Test
    public void productGroupIsBuiltSavedAndFound() {
        long org = save(BusinessDataServiceHelper.newDynamicObject("bos_org")).getLong("id");
        long main = material();
        long coproduct = material();
        // The BOM's one coproduct entry names the coproduct material with quantity 2.
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        bom.set("id", 77L);
        DynamicObject cop = bom.getDynamicObjectCollection("copentry").addNew();
        cop.set("copentrytype", "10730");
        cop.set("copentrymaterial", coproduct);
        cop.set("copentryqty", new BigDecimal("2"));
        save(bom);
        List<DynamicObject> proBills = Arrays.asList(proBill(40L, 41L, "C", main, null),
                proBill(40L, 42L, "B", coproduct, 41L));

        Map<String, BigDecimal> bomComp = CostObjectProductGroupHelper.getProBillBomComp(proBills);
        // Only the first group is taken; both rows belong to order 40 here.
        Map.Entry<Long, List<DynamicObject>> group =
                CostObjectProductGroupHelper.getMatGroupMap(proBills).entrySet().iterator().next();
        Map<String, DynamicObject> pgMap = new HashMap<>();
        Map<Long, BigDecimal> weights = new HashMap<>();
        DynamicObject pg = CostObjectProductGroupHelper.getOrCreatPg(pgMap, group, bomComp, String.valueOf(org),
                weights, true);

        DynamicObjectCollection rows = pg.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).getInt("seq"));
        assertEquals(2, rows.get(1).getInt("seq"));
        // The weights are kept to ten decimals, sum to exactly 1, and split 2:1 in favour of the
        // row with seq 1.
        assertEquals(new BigDecimal("0.6666666667"), rows.get(0).getBigDecimal("weight"));
        assertEquals(new BigDecimal("0.3333333333"), rows.get(1).getBigDecimal("weight"));
        assertEquals("3", rows.get(1).getString("alloctype"));

        // The map is turned into the objects to save. After saving, a lookup by org, main material
        // and entry 41 must return the very same group id.
        SaveServiceHelper.save(CostObjectProductGroupHelper.dealProductGroup(pgMap).toArray(new DynamicObject[0]));
        Map<String, DynamicObject> found = CostObjectProductGroupHelper.getProductGruopMainMatMap(String.valueOf(org),
                Collections.singleton(main), Collections.singletonList(41L), true);
        // The lookup key joins product type, main material id and entry id with "@". For example,
        // with main material 12 the key is "C@12@41".
        assertEquals(Collections.singleton("C@" + main + "@41"), found.keySet());
        assertEquals(pg.getLong("id"), found.get("C@" + main + "@41").getLong("id"));
        // Handing the found map back in means the existing group is returned. Its entry count
        // staying at 2 shows no duplicate rows were appended.
        DynamicObject again = CostObjectProductGroupHelper.getOrCreatPg(found, group, bomComp, String.valueOf(org),
                new HashMap<>(), true);
        assertEquals(2, again.getDynamicObjectCollection("entryentity").size());

        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
        costObject.set("org", org);
        costObject.set("costcenter", 5L);
        costObject.set("biztype", "RO");
        costObject.set("probill", 41L);
        save(costObject);
        // The expected key is the org id and the cost center id joined with no separator. For
        // example, org 3 with center 5 gives "35", which maps to the set of order entries that
        // already have a cost object.
        assertEquals(Collections.singletonMap(org + "5", Collections.singleton(41L)), CostObjectProductGroupHelper
                .getExistCostObjectManuEntryIdsMap(org, Collections.singletonList(5L), Collections.singletonList(41L)));
    }

    /** A second new merge group built with the caller's shared weight map gets its own weights. */
    @Test
    public void secondNewGroupGetsWeights() {
        long org = save(BusinessDataServiceHelper.newDynamicObject("bos_org")).getLong("id");
        long main = material();
        long coproduct = material();
        // Two orders, 40 and 50, have the same main/coproduct structure. No BOM is saved in this
        // test, so the weights cannot depend on a coproduct quantity.
        List<DynamicObject> proBills = Arrays.asList(proBill(40L, 41L, "C", main, null),
                proBill(40L, 42L, "B", coproduct, 41L), proBill(50L, 51L, "C", main, null),
                proBill(50L, 52L, "B", coproduct, 51L));
        Map<String, BigDecimal> bomComp = CostObjectProductGroupHelper.getProBillBomComp(proBills);
        Map<String, DynamicObject> pgMap = new HashMap<>();
        Map<Long, BigDecimal> weights = new HashMap<>();
        // The same weight map is passed for both groups. Each group must still get 0.5 per row,
        // and the four keys at the end match the four order rows across both groups.
        for (Map.Entry<Long, List<DynamicObject>> group : CostObjectProductGroupHelper.getMatGroupMap(proBills).entrySet()) {
            DynamicObject pg = CostObjectProductGroupHelper.getOrCreatPg(pgMap, group, bomComp, String.valueOf(org),
                    weights, true);
            for (DynamicObject row : pg.getDynamicObjectCollection("entryentity")) {
                assertEquals(new BigDecimal("0.5000000000"), row.getBigDecimal("weight"));
            }
        }
        assertEquals(4, weights.size());
    }
}
