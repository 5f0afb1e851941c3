/*
 * Tests OldCollectConfigHelper against its two settings sources. getBillRangeMap and getInnerSys
 * read cad_sysparam rows whose matcollectrange holds comma-separated range codes.
 * getCollectBillBizIdsMap reads cad_costcollectionsetting entries and gathers transaction type,
 * business type and inventory scheme ids per source bill. sysParam writes one parameter row and
 * bizEntry adds one setting entry.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.dto.CollectReport;

public class OldCollectConfigHelperTest {

    /**
     * Each row uses material collection way INNERSYSIMPORT for app sca; only the given field
     * differs.
     */
    private static void sysParam(long org, long costCenter, String field, String value) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
        param.set("accountorg", org);
        param.set("costcenter", costCenter);
        param.set("appnum", "sca");
        param.set("matcollectway", "INNERSYSIMPORT");
        param.set(field, value);
        save(param);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Bill ranges by target bill, the business ids per source bill and the inner-system ranges. */
    @Test
    public void rangesAndBizIdsFromSettings() {
        long org = MemoryStore.nextId();
        long cc = MemoryStore.nextId();
        sysParam(org, cc, "matcollectrange", "PRO_GET,GET_OUTSTORAGE");
        // Cost center 0 gives a row not tied to any center, whose codes still count for the org.
        sysParam(org, 0L, "matcollectrange", "GET_OUTSTORAGE,CBTZ");

        // Together, the codes of the two rows give four source bill keys; im_materialreqoutbill
        // maps to just the given cost center.
        Map<String, List<Long>> ranges = OldCollectConfigHelper.getBillRangeMap(org, Collections.singletonList(cc),
                "sca_matusecollect", "sca", new CollectReport());
        assertEquals(new HashSet<>(Arrays.asList("im_mdc_mftproorder", "im_mdc_mftreturnorder",
                "im_mdc_mftfeedorder", "im_materialreqoutbill")), ranges.keySet());
        assertEquals(Collections.singletonList(cc), ranges.get("im_materialreqoutbill"));
        // For the planned output bill the only key is "norange".
        assertEquals(Collections.singleton("norange"), OldCollectConfigHelper.getBillRangeMap(org,
                Collections.singletonList(cc), "cad_plannedoutputbill", "sca", new CollectReport()).keySet());
        // An empty entity name with no cost centers and no report gives an empty map.
        assertTrue(OldCollectConfigHelper.getBillRangeMap(org, null, "", "sca", null).isEmpty());
        // The union of both rows' codes, with GET_OUTSTORAGE, which both rows hold, kept once.
        assertEquals(new HashSet<>(Arrays.asList("PRO_GET", "GET_OUTSTORAGE", "CBTZ")),
                OldCollectConfigHelper.getInnerSys(org, "sca_matusecollect", "sca"));

        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cad_costcollectionsetting");
        setting.set("org", org);
        setting.set("appnum", "sca");
        // Two entries for the same source and collection bill merge: transaction types 11 and 12,
        // business type 21 once and scheme 31 once.
        bizEntry(setting, "im_materialreqoutbill", "sca_matusecollect", 11L, 21L);
        bizEntry(setting, "im_materialreqoutbill", "sca_matusecollect", 12L, 21L);
        // This entry targets sca_resourceuse, so its ids 13 and 22 never show up for
        // sca_matusecollect.
        bizEntry(setting, "im_mdc_mftproorder", "sca_resourceuse", 13L, 22L);
        // Entry with no ids still gives its source bill a key, holding three empty sets.
        DynamicObject noIds = setting.getDynamicObjectCollection("bizsettingentry").addNew();
        noIds.set("sourcebill", "im_mdc_mftproorder");
        noIds.set("collectionbill", "sca_matusecollect");
        save(setting);
        Map<String, Set<Long>> expected = new HashMap<>();
        expected.put("transactiontype", new HashSet<>(Arrays.asList(11L, 12L)));
        expected.put("biztype", new HashSet<>(Arrays.asList(21L)));
        expected.put("invscheme", new HashSet<>(Arrays.asList(31L)));
        Map<String, Set<Long>> none = new HashMap<>();
        // Built from expected's keys, so both inner maps have exactly the same three keys.
        for (String key : expected.keySet()) {
            none.put(key, new HashSet<>());
        }
        Map<String, Map<String, Set<Long>>> bizIds = new HashMap<>();
        bizIds.put("im_materialreqoutbill", expected);
        bizIds.put("im_mdc_mftproorder", none);
        assertEquals(bizIds, OldCollectConfigHelper.getCollectBillBizIdsMap(org, "sca_matusecollect", "sca"));
    }

    private static void bizEntry(DynamicObject setting, String sourceBill, String collectionBill, long transType,
            long bizType) {
        DynamicObject entry = setting.getDynamicObjectCollection("bizsettingentry").addNew();
        entry.set("sourcebill", sourceBill);
        entry.set("collectionbill", collectionBill);
        entry.getDynamicObjectCollection("transactiontype").addNew().set("fbasedataid", transType);
        entry.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", bizType);
        entry.getDynamicObjectCollection("invscheme").addNew().set("fbasedataid", 31L);
    }
}
