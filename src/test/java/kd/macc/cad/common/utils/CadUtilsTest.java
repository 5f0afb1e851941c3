/*
 * Covers several small helpers. getMultiCostCentersByFilterName keeps only the chosen cost centers
 * whose accountorg matches the given org. setToSql renders an id set as a SQL list. Default dates
 * and date parsing are checked, as are CadPermissionUtil.check results with and without a grant
 * row and InstanceAliveHelper.isAlive.
 */
package kd.macc.cad.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class CadUtilsTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Saves a cost center owned by the given org and returns its id.
     */
    private static long costCenter(long org) {
        DynamicObject cc = BusinessDataServiceHelper.newDynamicObject("bos_costcenter");
        cc.set("accountorg", org);
        SaveServiceHelper.save(new DynamicObject[] { cc });
        return cc.getLong("id");
    }

    /**
     * Same pattern as cost-center saving: alternating field names and values, then save, then
     * return the generated id.
     */
    private static long save(String entity, Object... props) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj.getLong("id");
    }

    /** Chosen cost centers are kept only when they belong to the org; SQL id lists, dates, permission and instance checks. */
    @Test
    public void costCentersOfOrgAndSmallHelpers() {
        long own = costCenter(11L);
        long foreign = costCenter(12L);
        // Builds the search-click shape the helper reads: under "customfilter", a list of maps
        // whose "FieldName" and "Value" lists pair a field with its chosen ids.
        Map<String, List<Object>> filter = new HashMap<>();
        filter.put("FieldName", new ArrayList<>(Collections.singletonList("costcenter")));
        // foreign comes first but belongs to org 12. Only own, with org 11, is expected back.
        filter.put("Value", new ArrayList<>(Arrays.asList(foreign, own)));
        Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
        values.put("customfilter", Collections.singletonList(filter));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(values));

        assertEquals(Collections.singletonList(own), CadUtils.getMultiCostCentersByFilterName(args, "costcenter", 11L));
        // A field name absent from the filter gives an empty list.
        assertTrue(CadUtils.getMultiCostCentersByFilterName(args, "material", 11L).isEmpty());

        // The ids are joined by commas inside parentheses, so {1, 2} gives "(1,2)". A null set
        // gives "(-1)".
        assertEquals("(1,2)", CadUtils.setToSql(new TreeSet<>(Arrays.asList(2L, 1L))));
        assertEquals("(-1)", CadUtils.setToSql(null));
        assertTrue(CadUtils.getDefaultEffectDate().before(CadUtils.getDeFaultExpDate()));
        // Text written with slashes is expected to parse to null.
        assertNull(CadUtils.parseDate("2999/12/31"));

        String org = String.valueOf(save("bos_org", "number", "O1"));
        String granted = String.valueOf(save("bos_org", "number", "O2"));
        // With the flag true and a JSON list, the test expects true when the list starts with a
        // saved org id. It expects false when the list starts with "0", even though the saved org
        // comes second.
        assertTrue(CadPermissionUtil.check(1L, "[\"" + org + "\",\"0\"]", true, "cad", "cad_costobject", "47150e89000000ac"));
        assertFalse(CadPermissionUtil.check(1L, "[\"0\",\"" + org + "\"]", true, "cad", "cad_costobject", "47150e89000000ac"));
        // With the flag false, "0" and the unsaved id "5" are both refused.
        assertFalse(CadPermissionUtil.check(1L, "0", false, "cad", "cad_costobject", "47150e89000000ac"));
        assertFalse(CadPermissionUtil.check(1L, "5", false, "cad", "cad_costobject", "47150e89000000ac"));
        // The grant row covers user 1, the org granted and entity cad_costobject. Only that org
        // passes afterwards, while org, which has no grant, stays refused.
        save("perm_grant", "user", 1L, "org", Long.valueOf(granted), "entitynum", "cad_costobject");
        assertFalse(CadPermissionUtil.check(1L, org, false, "cad", "cad_costobject", "47150e89000000ac"));
        assertTrue(CadPermissionUtil.check(1L, granted, false, "cad", "cad_costobject", "47150e89000000ac"));

        // The running instance's own id counts as alive. An id never registered does not.
        assertTrue(InstanceAliveHelper.isAlive(Instance.getInstanceId()));
        assertFalse(InstanceAliveHelper.isAlive("gone-instance"));
    }
}
