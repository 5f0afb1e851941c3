/*
 * Tests cost type lookups: the orgs of a cost type, listing cost types by kind, detecting a mixed
 * multi-factory flag, and the accounting cost type of manufacturing orgs. Before each test the
 * store is cleared and two orgs are built. Then an accounting type "0" and a simulation type "1"
 * are created by orgA. The simulation type is linked to the accounting type through its entry, and
 * the accounting type is assigned to orgB. The tests add further assignments and system parameters
 * on top of this base.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class CostTypeHelperTest {

    private long orgA;
    private long orgB;
    private long actualType;
    private long simType;

    /**
     * Builds an org that is its own master, plus a structure row in view "10". The id only exists
     * after the first save, so masterid needs a second save.
     */
    private long org() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        long id = save(org).getLong("id");
        org.set("masterid", id);
        save(org);
        DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        structure.set("org", id);
        structure.set("view", "10");
        save(structure);
        return id;
    }

    /**
     * Builds an enabled cost type with status "C" and ctrlstrategy "7". When hsCostType is given,
     * one entry with attribute "0" links it to that cost type.
     */
    private long costType(String type, long createOrg, Long hsCostType) {
        DynamicObject costType = BusinessDataServiceHelper.newDynamicObject("cad_costtype");
        costType.set("type", type);
        costType.set("enable", true);
        costType.set("status", "C");
        costType.set("createorg", createOrg);
        costType.set("ctrlstrategy", "7");
        if (hsCostType != null) {
            DynamicObject entry = costType.getDynamicObjectCollection("costtypeentry").addNew();
            entry.set("costtypeattr", "0");
            entry.set("costtype", hsCostType);
        }
        return save(costType).getLong("id");
    }

    /**
     * The assignment is valid from one day before now to one day after (86400000 ms each way), so
     * it is current whenever the test runs.
     */
    private void costTypeOrg(long costType, long calOrg) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cal_bd_costtypeorg");
        row.set("costtype", costType);
        row.set("calorg", calOrg);
        row.set("bizstatus", "1");
        row.set("effectdate", new Date(System.currentTimeMillis() - 86400000L));
        row.set("invaliddate", new Date(System.currentTimeMillis() + 86400000L));
        save(row);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        orgA = org();
        orgB = org();
        actualType = costType("0", orgA, null);
        simType = costType("1", orgA, actualType);
        costTypeOrg(actualType, orgB);
    }

    /** A simulation cost type maps to the orgs of its accounting type; types are listed by kind. */
    @Test
    public void costTypesAndTheirOrgs() {
        // The simulation type yields orgB, the org assigned to its linked accounting type. The
        // accounting type itself yields orgA.
        assertEquals(Collections.singletonList(orgB), CostTypeHelper.getOrgByCostType(simType));
        assertEquals(Collections.singletonList(orgA), CostTypeHelper.getOrgByCostType(actualType));
        assertEquals(Collections.singletonList(orgA), CostTypeHelper.getCalcOrgByCostType(simType));
        DynamicObject[] simTypes = CostTypeHelper.getCostTypesBy("1");
        assertEquals(1, simTypes.length);
        assertEquals(simType, simTypes[0].getLong("id"));
        // A null kind lists both cost types.
        assertEquals(2, CostTypeHelper.getCostTypesBy(null).length);
    }

    /** Orgs of the cost types that differ in the multi-factory flag are reported. */
    @Test
    public void mixedMultiFactoryOrgsAreDetected() {
        // actualType now covers orgA as well as orgB. Only orgA gets the multi-factory parameter
        // set to true, so the two orgs differ in the flag.
        costTypeOrg(actualType, orgA);
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
        param.set("app", "/KIUHEXROK3D");
        param.set("org", orgA);
        param.set("paramkey", "multifactoryaccount");
        param.set("paramvalue", Boolean.TRUE);
        save(param);

        assertTrue(CostTypeHelper.costAccountIsExistMult(Arrays.asList((Object) actualType)));
    }

    /** With multi-factory costing, a manufacturing org without a cost type does not hide the next one's. */
    @Test
    public void hsCostTypeOfEveryAssignedManuOrg() {
        save("bos_sysparameter", "app", "/KIUHEXROK3D", "org", orgA, "paramkey", "multifactoryaccount", "paramvalue", true);
        // The unassigned org has only an org relation. The assigned org has a structure row in
        // view "05" and a current cost type assignment through storageorgunit.
        long unassigned = MemoryStore.nextId();
        long assigned = MemoryStore.nextId();
        save("bos_org_orgrelation", "fromorg", unassigned, "fromviewtype", "04", "toorg", MemoryStore.nextId(),
                "toviewtype", "05");
        save("bos_org_structure", "org", assigned, "view", "05");
        save("cal_bd_costtypeorg", "costtype", actualType, "storageorgunit", assigned, "bizstatus", "1",
                "effectdate", new Date(System.currentTimeMillis() - 86400000L),
                "invaliddate", new Date(System.currentTimeMillis() + 86400000L));

        // The LinkedHashSet puts the unassigned org first. A result that still maps the assigned
        // org to actualType shows that the first org's missing cost type does not end the search.
        assertEquals(Collections.singletonMap(assigned, actualType), CostTypeHelper.getHsCostTypeByOrg(orgA,
                new LinkedHashSet<>(Arrays.asList(unassigned, assigned))));
    }
}
