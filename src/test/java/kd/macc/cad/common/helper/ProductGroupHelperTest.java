/*
 * Checks ProductGroupHelper.getExistsTypeMaterial, which maps material master ids to the number of
 * the product group that holds them. Four groups are saved so that just one matches on org,
 * product type and effect window, and each of the others fails on exactly one of those.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

@SuppressWarnings("deprecation")
public class ProductGroupHelperTest {

    /**
     * Saves a material whose masterid becomes the key in the helper's result.
     */
    private static DynamicObject material(long masterId) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("masterid", masterId);
        SaveServiceHelper.save(new DynamicObject[]{material});
        return material;
    }

    /**
     * Saves a group of grouptype 1 that is in effect from 2000-01-01 until expdate, with one entry
     * pairing the product type and the material.
     */
    private static void group(long org, String number, Date expdate, String type, DynamicObject material) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("cad_productintogroup");
        group.set("number", number);
        group.set("grouptype", "1");
        group.set("calorg", org);
        group.set("effectdate", new Date(100, 0, 1));
        group.set("expdate", expdate);
        DynamicObject entry = group.getDynamicObjectCollection("entryentity").addNew();
        entry.set("producttype", type);
        entry.set("material", material);
        SaveServiceHelper.save(new DynamicObject[]{group});
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Materials of the org's product groups of the type that are in effect now, by master id. */
    @Test
    public void materialsInEffectiveGroupsOfType() {
        long org = MemoryStore.nextId();
        // 2099-01-01, which keeps a group in effect now.
        Date future = new Date(199, 0, 1);
        group(org, "PG-1", future, "A", material(9001L));
        group(org, "PG-2", future, "B", material(9002L));
        // PG-3 expired on 2000-01-02, PG-4 belongs to another org, and PG-2 is of type B.
        group(org, "PG-3", new Date(100, 0, 2), "A", material(9003L));
        group(MemoryStore.nextId(), "PG-4", future, "A", material(9004L));

        // Only PG-1's material remains, keyed by its master id 9001.
        assertEquals(Collections.singletonMap(9001L, "PG-1"), ProductGroupHelper.getExistsTypeMaterial(org, "A"));
    }
}
