/*
 * Checks that MaterialPropHelper fills extra columns of already queried rows from the material
 * each row points to. The material number and name land in the materialNumber and materialName
 * columns, and a row whose material id has no saved material keeps null.
 */
package kd.macc.cad.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class MaterialPropHelperTest {

    /**
     * For bd_material the name is the value plus " name", so number "M01" gets name "M01 name".
     */
    private static long save(String entity, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        if ("bd_material".equals(entity)) {
            obj.set("name", value + " name");
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Rows of a query get the number and name of their material; an unknown material stays empty. */
    @Test
    public void rowsGetNumberAndNameOfTheirMaterial() {
        long bolt = save("bd_material", "number", "M01");
        save("sca_matusecollect", "material", bolt);
        // This row points at a fresh id that no saved material has.
        save("sca_matusecollect", "material", MemoryStore.nextId());
        String select = "material, materialNumber, materialName";
        // Sorted by id, so row 0 is the row pointing at bolt.
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_matusecollect", select, null, "id");

        // Writes into the given rows in place; the rows are read back without a new query.
        MaterialPropHelper.queryMaterialPropAndSet(rows, select);
        assertEquals("M01", rows.get(0).getString("materialNumber"));
        assertEquals("M01 name", rows.get(0).getString("materialName"));
        assertNull(rows.get(1).getString("materialNumber"));
    }
}
