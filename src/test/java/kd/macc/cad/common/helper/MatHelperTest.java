/*
 * Checks MatHelper.getMatBaseUnit and getUseStdCostMatQfilter on an in-memory store. The
 * standard-cost filter draws on the cost accounts enabled in sca_startstdcost, the calculation
 * ranges of those accounts with their account types, and per-material account type entries. The
 * test queries bd_material with the filter to see which materials it keeps. A later entry on the
 * other range shows that entries can add materials as well as remove them.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.output.StdCostMatResult;

public class MatHelperTest {

    /**
     * Saves an enabled material with the given status, then saves it again with masterid set to
     * its own id.
     */
    private static DynamicObject material(String number, String status) {
        DynamicObject mat = save("bd_material", "number", number, "status", status, "enable", true);
        return save(mat, "masterid", mat.getPkValue());
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Base units, and the standard-cost materials of a standard range less its non-standard entries
     * and the materials another org created and did not share.
     */
    @Test
    public void baseUnitsAndStandardCostMaterials() {
        // With nothing seeded, the result reports success type 3.
        assertEquals(3, MatHelper.getUseStdCostMatQfilter().getSuccessType());
        DynamicObject m1 = material("M1", "C");
        DynamicObject m2 = material("M2", "C");
        DynamicObject m3 = material("M3", "A");
        // M4 is created by another org with strategy "1".
        DynamicObject m4 = save(material("M4", "C"), "createorg", MemoryStore.nextId(), "ctrlstrategy", "1");
        save(m1, "baseunit", 55L);
        assertEquals(Collections.singletonMap(id(m1), 55L),
                MatHelper.getMatBaseUnit(new HashSet<>(Arrays.asList(id(m1), id(m3)))));

        DynamicObject std = save("cal_bd_costaccount", "number", "A1", "enable", true);
        DynamicObject other = save("cal_bd_costaccount", "number", "A2", "enable", true);
        DynamicObject start = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        for (DynamicObject account : new DynamicObject[]{std, other}) {
            DynamicObject row = start.getDynamicObjectCollection("entryentity").addNew();
            row.set("costaccount", account);
            row.set("isenabled", true);
        }
        save(start, "appnum", "sca");
        Object[] common = {"enable", true, "status", "C", "headcalorg", MemoryStore.nextId()};
        // Both ranges share the enable, status and head org fields. A1's range has account type
        // "D" and A2's has type "A".
        DynamicObject stdRange = save(save("cal_bd_calrange", common), "costaccount", std, "accounttype", "D");
        DynamicObject otherRange = save(save("cal_bd_calrange", common), "costaccount", other, "accounttype", "A");
        DynamicObject types = BusinessDataServiceHelper.newDynamicObject("cal_bd_accounttype");
        DynamicObject entry = types.getDynamicObjectCollection("entry").addNew();
        entry.set("material", m2);
        entry.set("accounttype", "A");
        // The entry gives M2 account type "A" within the "D" range, which removes M2 from the
        // result.
        save(types, "calrange", stdRange, "enable", true, "status", "C");

        StdCostMatResult result = MatHelper.getUseStdCostMatQfilter();
        assertTrue(result.isSuccess());
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("bd_material", "id", result.getMatQfilter().toArray()).forEach(m -> ids.add(m.getLong("id")));
        // M1 and M3 remain, M3 despite its status "A". M4, created by another org and not shared,
        // is not kept.
        assertEquals(new HashSet<>(Arrays.asList(id(m1), id(m3))), ids);

        // a standard-cost entry of the other range adds its material
        DynamicObject otherTypes = BusinessDataServiceHelper.newDynamicObject("cal_bd_accounttype");
        DynamicObject otherEntry = otherTypes.getDynamicObjectCollection("entry").addNew();
        otherEntry.set("material", m4);
        otherEntry.set("accounttype", "D");
        // Account type "D" for M4 on the "A" range brings M4 into the result, although the org
        // filter left it out before.
        save(otherTypes, "calrange", otherRange, "enable", true, "status", "C");
        ids.clear();
        QueryServiceHelper.query("bd_material", "id", MatHelper.getUseStdCostMatQfilter().getMatQfilter().toArray())
                .forEach(m -> ids.add(m.getLong("id")));
        assertEquals(new HashSet<>(Arrays.asList(id(m1), id(m3), id(m4))), ids);
    }
}
