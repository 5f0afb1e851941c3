/*
 * Checks how PlanCostSettingHelper reads cad_plancost_setting records. It checks whether an org
 * has a setting other than a given one, and it checks the transaction and business type ids of the
 * plan-cost entries in enabled settings, grouped per org. Every test starts from an empty
 * MemoryStore and saves its settings through the local builder.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class PlanCostSettingHelperTest {

    /**
     * Saves a setting and returns it. Each entry array is {isplancost, transaction type id,
     * business type id or null}; a null third element leaves that entry's biztype collection
     * empty.
     */
    private static DynamicObject setting(long org, boolean enable, Object[]... entries) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cad_plancost_setting");
        setting.set("org", org);
        setting.set("enable", enable);
        for (Object[] e : entries) {
            DynamicObject entry = setting.getDynamicObjectCollection("bizsettingentry").addNew();
            entry.set("isplancost", e[0]);
            entry.getDynamicObjectCollection("transactiontype").addNew().set("fbasedataid", e[1]);
            if (e[2] != null) {
                entry.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", e[2]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{setting});
        return setting;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Another setting of the org exists; the plan-cost entries of enabled settings per org. */
    @Test
    public void settingsOfOrgs() {
        long org = MemoryStore.nextId();
        long other = MemoryStore.nextId();
        // org gets four entries: 11 and 12 share business type 21, 13 is not plan cost, and 15 has
        // no business type.
        long id = setting(org, true, new Object[]{true, 11L, 21L}, new Object[]{true, 12L, 21L},
                new Object[]{false, 13L, 23L}, new Object[]{true, 15L, null}).getLong("id");
        // The other org's only setting is disabled.
        setting(other, false, new Object[]{true, 14L, 24L});

        // Excluding org's only setting by its own id leaves nothing to find, while 0 excludes no
        // saved id and so the setting is found.
        assertFalse(PlanCostSettingHelper.isHasPlnCostSetting(org, id));
        assertTrue(PlanCostSettingHelper.isHasPlnCostSetting(org, 0L));

        // Expected for org: 13 is dropped as not plan cost, 15 adds no business type, and the two
        // 21s collapse into one set element. other is absent entirely because its setting is
        // disabled.
        Map<String, Set<Long>> expected = new HashMap<>();
        expected.put("transactiontype", new HashSet<>(Arrays.asList(11L, 12L, 15L)));
        expected.put("biztype", new HashSet<>(Arrays.asList(21L)));
        assertEquals(Collections.singletonMap(org, expected),
                PlanCostSettingHelper.getIsPlanCostSettingInfo(new HashSet<>(Arrays.asList(org, other))));
    }
}
