/*
 * Tests OrgHelper against three stores: cost centers, cad_centermanuorg bills that map factories
 * to cost centers for a time span, and bos_sysparameter rows holding the multi-factory flag per
 * org. center() and mapping() write the fixtures, and save() returns the new id.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class OrgHelperTest {

    private static final long ORG = 11L;
    private static final long FACTORY = 21L;

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    /**
     * Every center is stored in status C; only the enable flag and the org vary.
     */
    private static long center(String number, long org, boolean enable) {
        DynamicObject center = BusinessDataServiceHelper.newDynamicObject("bos_costcenter");
        center.set("number", number);
        center.set("accountorg", org);
        center.set("status", "C");
        center.set("enable", enable);
        return save(center);
    }

    /**
     * Valid from the epoch up to expDate, with one entry per given cost center.
     */
    private static void mapping(long manuOrg, Date expDate, long... centers) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("cad_centermanuorg");
        map.set("org", ORG);
        map.set("manuorg", manuOrg);
        map.set("billstatus", "C");
        map.set("appnum", "sca");
        map.set("effectdate", new Date(0));
        map.set("expdate", expDate);
        for (long center : centers) {
            map.getDynamicObjectCollection("entryentity").addNew().set("costcenter", center);
        }
        save(map);
    }

    @Before
    public void clearStore() {
        MemoryStore.clear();
    }

    /** Enabled cost centers of the org, the centers mapped now to the given factories, multi-factory orgs. */
    @Test
    public void costCentersOfOrgAndFactories() {
        // b is created before a but numbered 02, so the order a, b expected below comes from the
        // number, not the creation order.
        long b = center("02", ORG, true);
        long a = center("01", ORG, true);
        center("03", ORG, false);
        center("04", 99L, true);
        // One day past now in milliseconds, so these mappings are in effect when the test runs.
        Date future = new Date(System.currentTimeMillis() + 86400000L);
        mapping(FACTORY, future, a, b);
        mapping(22L, future, b);
        // Expiry at the epoch lies in the past, so center 77 must never be returned.
        mapping(FACTORY, new Date(0), 77L);

        List<String> items = OrgHelper.getCostCenterByAccoutOrg(String.valueOf(ORG)).stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(String.valueOf(a), String.valueOf(b)), items);

        // Only FACTORY's current mapping counts, giving a and b; the null app is accepted.
        assertEquals(new HashSet<>(Arrays.asList(a, b)),
                OrgHelper.getCenterIdsByManuOrgIds(ORG, Collections.singletonList(FACTORY), null));
        // Factory 23 has no mapping and gives the single value -1 rather than an empty set.
        assertEquals(Collections.singleton(-1L),
                OrgHelper.getCenterIdsByManuOrgIds(ORG, Collections.singletonList(23L), "sca"));

        // multi-factory orgs: on, off, never set
        for (long org : new long[] {481L, 482L}) {
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
            param.set("app", "/KIUHEXROK3D");
            param.set("org", org);
            param.set("paramkey", "multifactoryaccount");
            // The flag is true only for 481; org 483 gets no row at all.
            param.set("paramvalue", org == 481L);
            save(param);
        }
        // 482, which is off, and 483, which was never set, are both left out.
        assertEquals(Collections.singletonList(481L), OrgHelper.getOrgEnableMultiFactory(Arrays.asList(481L, 482L, 483L)));
    }
}
