/*
 * Checks that MultiPartCcHelper.queryCcByCostObject answers with "costObjectId@costCenterId" keys
 * taken from each stored cost object's multi-part cost centers. Keys for objects that have none,
 * and empty keys, yield no result.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class MultiPartCcHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The keys come from each cost object's multi-part cost centers, not from the given ones. */
    @Test
    public void costCentersOfCostObjects() {
        DynamicObject withCc = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
        withCc.getDynamicObjectCollection("multipartcc").addNew().set("fbasedataid", 7L);
        withCc.getDynamicObjectCollection("multipartcc").addNew().set("fbasedataid", 8L);
        DynamicObject without = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
        SaveServiceHelper.save(new DynamicObject[]{withCc, without});
        // Primary keys exist only after the save, so the keys are read from the saved objects.
        String a = withCc.getPkValue().toString();
        String b = without.getPkValue().toString();

        // "a@5" yields a@7 and a@8 but not a@5; b, which has no multi-part cost centers, and ""
        // add nothing.
        assertEquals(new HashSet<>(Arrays.asList(a + "@7", a + "@8")),
                MultiPartCcHelper.queryCcByCostObject(new HashSet<>(Arrays.asList(a + "@5", b, ""))));
    }
}
