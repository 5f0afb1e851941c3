/*
 * Checks CostBomImportHelper.syncBom, which copies audited manufacturing BOMs into cost BOMs of a
 * use org. Two source BOMs of the manufacturing org, each with its own parent and child material,
 * are saved next to an older cost BOM numbered like the first source. After the sync exactly two
 * cost BOMs remain and the older one is gone. The request context carries user "7", matching the
 * saved sync rule, and is reset after each test so that user does not carry over.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class CostBomImportHelperTest {

    /**
     * Saves the material, sets masterid to the new id and saves again; its number is checked later
     * through the copied BOM's references.
     */
    private static DynamicObject material(String number) {
        DynamicObject mat = BusinessDataServiceHelper.newDynamicObject("bd_material");
        mat.set("number", number);
        save(mat);
        mat.set("masterid", mat.getLong("id"));
        return save(mat);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The sync rule below is stored for user 7L, the same user as this context.
        RequestContext.get().setUserId("7");
    }

    @After
    public void tearDown() {
        RequestContext.set(null);
    }

    /** Audited BOMs of the manufacturing org become cost BOMs; an unused older copy is cleared. */
    @Test
    @SuppressWarnings("deprecation")
    public void syncBomCopiesBomsAndClearsOlderCopy() {
        DynamicObject org = save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
        long useOrg = org.getLong("id");
        long manuOrg = MemoryStore.nextId();
        DynamicObject bomType = save(BusinessDataServiceHelper.newDynamicObject("pdm_bomtype"));
        // A save rule of type "A" for the current user is stored before the sync; under it the
        // older copy numbered BOM-1 is expected to be removed.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cad_syncrulesave");
        rule.set("user", 7L);
        rule.set("savetype", "A");
        save(rule);

        Map<String, Long> sources = new HashMap<>();
        for (String number : new String[]{"BOM-1", "BOM-2"}) {
            DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
            bom.set("number", number);
            bom.set("createorg", manuOrg);
            bom.set("status", "C");
            bom.set("enable", "1");
            bom.set("type", bomType);
            bom.set("material", material(number + "-P"));
            // Deprecated constructor: year minus 1900 and a zero-based month, hence the
            // suppression on the method.
            bom.set("auditdate", new Date(125, 0, 10));
            DynamicObject entry = bom.getDynamicObjectCollection("entry").addNew();
            entry.set("entrymaterial", material(number + "-C"));
            sources.put(number, save(bom).getLong("id"));
        }
        // The older cost BOM has the same number, manufacturing org and type as the BOM-1 source
        // and the use org as its create org, but no sourceid.
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("cad_costbom");
        old.set("number", "BOM-1");
        old.set("createorg", useOrg);
        old.set("manuorg", manuOrg);
        old.set("type", bomType);
        long oldId = save(old).getLong("id");

        // The result is a string map; "qty" is a count as text, here "2" for the two sources.
        Map<String, String> result = CostBomImportHelper.syncBom(useOrg, Collections.singletonList(manuOrg), null);

        assertEquals("success", result.get("status"));
        assertEquals("2", result.get("qty"));
        assertNull(MemoryStore.get("cad_costbom", oldId));
        assertEquals(2, MemoryStore.list("cad_costbom").size());
        // Each copy keeps the source number, points sourceid back at its source, carries the
        // parent and child materials, takes the use org as createorg, and is in status "C".
        for (DynamicObject costBom : MemoryStore.list("cad_costbom")) {
            String number = costBom.getString("number");
            assertEquals(sources.get(number), Long.valueOf(costBom.getLong("sourceid")));
            assertEquals(number + "-P", costBom.getString("material.number"));
            assertEquals(number + "-C", costBom.getDynamicObjectCollection("entry").get(0).getString("entrymaterial.number"));
            assertEquals(useOrg, costBom.getLong("createorg.id"));
            assertEquals("C", costBom.getString("status"));
        }
    }
}
