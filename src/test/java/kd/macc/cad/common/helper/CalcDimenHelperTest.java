/*
 * Checks getAffectAuxpty on stored materials. The given aux id comes back only for a material with
 * isuseauxpty set and an entry marked isaffectprice. For a plain material, or for a null aux id, 0
 * comes back.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class CalcDimenHelperTest {

    /**
     * Saves through the service helper and returns the id the store assigned.
     */
    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The aux property counts only for a material that uses aux properties and has entries. */
    @Test
    public void affectAuxptyOfStoredMaterial() {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("isuseauxpty", true);
        material.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectprice", true);
        long mat = save(material);
        DynamicObject plain = BusinessDataServiceHelper.newDynamicObject("bd_material");
        long plainMat = save(plain);
        long aux = save(BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop"));

        assertEquals(Long.valueOf(aux), CalcDimenHelper.getAffectAuxpty(mat, aux));
        assertEquals(Long.valueOf(0L), CalcDimenHelper.getAffectAuxpty(plainMat, aux));
        // A null aux id yields 0L rather than null, even for the material that uses aux
        // properties.
        assertEquals(Long.valueOf(0L), CalcDimenHelper.getAffectAuxpty(mat, null));
    }
}
