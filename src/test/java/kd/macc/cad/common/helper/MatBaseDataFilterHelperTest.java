/*
 * Checks the org-scope filters on materials: getBaseFilter and getOrgCtrlQfilter run against four
 * materials with different creators and control strategies. The kept numbers are read back through
 * a sorted query. A cad_bgparam row that turns considerOrgCtrl off narrows getOrgCtrlQfilter.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;

public class MatBaseDataFilterHelperTest {

    /**
     * Runs the filter on bd_material sorted by number and joins the numbers with spaces, so a
     * whole result compares as one string such as "M1 M2 M4".
     */
    private static String numbers(QFilter filter) {
        StringBuilder numbers = new StringBuilder();
        QueryServiceHelper.query("bd_material", "number", filter.toArray(), "number")
                .forEach(row -> numbers.append(row.getString("number")).append(' '));
        return numbers.toString().trim();
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * The base data filter leaves out a material another org created and did not share; with
     * considerOrgCtrl off, own or shared ("5") materials only.
     */
    @Test
    public void baseFilterAndOrgControlFilter() {
        long orgA = MemoryStore.nextId();
        long orgB = MemoryStore.nextId();
        save("bd_material", "number", "M1", "createorg", orgA, "ctrlstrategy", "1");
        save("bd_material", "number", "M2", "createorg", orgB, "ctrlstrategy", "5");
        save("bd_material", "number", "M3", "createorg", orgB, "ctrlstrategy", "1");
        // M4 has neither a creating org nor a control strategy.
        save("bd_material", "number", "M4");
        List<Long> orgs = Collections.singletonList(orgA);

        // M3, created by orgB with strategy "1", is the one left out.
        assertEquals("M1 M2 M4", numbers(MatBaseDataFilterHelper.getBaseFilter(orgs)));
        assertEquals("M1 M2 M4", numbers(MatBaseDataFilterHelper.getOrgCtrlQfilter(orgs, "bd_material")));
        save("cad_bgparam", "key", "considerOrgCtrl", "value", "0");
        // With the parameter off, M4 drops out as well.
        assertEquals("M1 M2", numbers(MatBaseDataFilterHelper.getOrgCtrlQfilter(orgs, "bd_material")));
    }
}
