/*
 * Checks TrackNumberSettingHelper over cad_tracknumber_setting records of two orgs. It covers
 * whether an org has a setting other than a given one, the tracked business types per org, and the
 * track rules per org in level order. `setting` gives every record the same four business-type
 * rows and takes its rules as alternating level and rule strings.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class TrackNumberSettingHelperTest {

    private static long setting(long org, boolean enable, String... levelRules) {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cad_tracknumber_setting");
        setting.set("org", org);
        setting.set("enable", enable);
        // Rows 0 to 2 are tracked and row 3 (type 13) is not. The 0 entry adds no business type,
        // so only 11 and 12 are tracked types.
        long[] bizTypes = {11L, 12L, 0L, 13L};
        for (int i = 0; i < bizTypes.length; i++) {
            DynamicObject entry = setting.getDynamicObjectCollection("bizsettingentry").addNew();
            entry.set("istrack", i < 3);
            if (bizTypes[i] != 0L) {
                entry.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", bizTypes[i]);
            }
        }
        // For example, "2","lot","1","order" saves two rules out of level order.
        for (int i = 0; i < levelRules.length; i += 2) {
            DynamicObject rule = setting.getDynamicObjectCollection("entryentity").addNew();
            rule.set("level", Integer.parseInt(levelRules[i]));
            rule.set("trackrule", levelRules[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{setting});
        return setting.getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Other settings of the org; tracked business types and track rules in level order of enabled settings. */
    @Test
    public void trackSettingsOfOrgs() {
        long org = MemoryStore.nextId();
        long other = MemoryStore.nextId();
        long id = setting(org, true, "2", "lot", "1", "order");
        setting(other, false, "1", "none");

        // Excluding the setting's own id leaves none for org, while 0 excludes nothing.
        assertFalse(TrackNumberSettingHelper.isHasTrackNumberSetting(org, id));
        assertTrue(TrackNumberSettingHelper.isHasTrackNumberSetting(org, 0L));
        Set<Long> orgs = new HashSet<>(Arrays.asList(org, other));
        // Only org appears, because other's only setting is disabled.
        Map<Long, Map<String, Set<Long>>> tracked = TrackNumberSettingHelper.getIsTrackNumberSettingInfo(orgs);
        assertEquals(Collections.singletonMap(org, Collections.singletonMap("biztype",
                new HashSet<>(Arrays.asList(11L, 12L)))), tracked);
        // Rules come back sorted by level, so order (level 1) comes before lot (level 2).
        assertEquals(Collections.singletonMap(org, Arrays.asList("order", "lot")),
                TrackNumberSettingHelper.getTrackNumberSettingInfo(orgs));
    }
}
