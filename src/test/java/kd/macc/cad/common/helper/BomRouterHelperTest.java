/*
 * Exercises material helpers against the in-memory store. Two local helpers seed aux properties
 * and cost types. A material with two aux property entries is then checked for its control flag
 * text, cost type counts per app, aux property display text and the must-input check on a flex aux
 * value.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class BomRouterHelperTest {

    /**
     * Saves a bd_auxproperty and returns its id. When valueSource is given, a bos_entityobject
     * with that number is saved and linked. The f1 value used later is an id in that entity
     * (bd_color), while the plain f2 value is text.
     */
    private static long auxProperty(String flexfield, String name, int valueType, String valueSource) {
        DynamicObject aux = BusinessDataServiceHelper.newDynamicObject("bd_auxproperty");
        aux.set("flexfield", flexfield);
        aux.set("name", name);
        aux.set("valuetype", valueType);
        if (valueSource != null) {
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            source.set("number", valueSource);
            aux.set("valuesource", save(source));
        }
        return save(aux).getLong("id");
    }

    /**
     * Saves an enabled cad_costtype with status C and the given type. Type "1" is the one
     * isAnalogCostType is expected to accept, and "0" the one it rejects.
     */
    private static long costType(String type) {
        DynamicObject costType = BusinessDataServiceHelper.newDynamicObject("cad_costtype");
        costType.set("type", type);
        costType.set("enable", true);
        costType.set("status", "C");
        return save(costType).getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Control flags, cost types, aux property text and the must-input check of a material. */
    @Test
    public void materialRulesAndAuxProperties() {
        DynamicObject mat = BusinessDataServiceHelper.newDynamicObject("bd_material");
        mat.set("enableproduct", true);
        mat.set("enablepur", true);
        // Color has a value source and no isaffectprice flag; length is plain and flagged
        // isaffectprice. Judging by the assertions at the end, only the length field f2 has to be
        // filled in.
        long color = auxProperty("f1", "颜色", 1, "bd_color");
        long length = auxProperty("f2", "长度", 3, null);
        mat.getDynamicObjectCollection("auxptyentry").addNew().set("auxpty", color);
        DynamicObject lengthRow = mat.getDynamicObjectCollection("auxptyentry").addNew();
        lengthRow.set("auxpty", length);
        lengthRow.set("isaffectprice", true);
        save(mat);
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("bd_color");
        red.set("name", "红");
        long redId = save(red).getLong("id");

        assertEquals("可生产,可采购", BomRouterHelper.getMatBizCtrl(mat));
        long analog = costType("1");
        long actual = costType("0");
        // Of the two stored cost types, one is expected for aca and both for sca.
        assertEquals(1, BomRouterHelper.getAllCostTypes("aca").length);
        assertEquals(2, BomRouterHelper.getAllCostTypes("sca").length);
        assertTrue(BomRouterHelper.isAnalogCostType(analog));
        assertFalse(BomRouterHelper.isAnalogCostType(actual));

        Set<Long> auxIds = new LinkedHashSet<>(Arrays.asList(color, length));
        // The JSON maps flex field keys to values. f1 holds the red color's id and is shown by its
        // name, and f2 is shown as written. The name:value pairs are joined with || in the order
        // of the id set, which the LinkedHashSet keeps.
        assertEquals("颜色:红||长度:4M",
                BomRouterHelper.getAuptyInfo(auxIds, "{\"f1\":" + redId + ",\"f2\":4M}"));
        // An empty value object gives an empty string, not null.
        assertEquals("", BomRouterHelper.getAuptyInfo(auxIds, "{}"));

        DynamicObject flex = save(BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop"));
        flex.set("value", "{\"f1\":" + redId + "}");
        // Only f1 filled, a null flex object, or only the unknown key f20 all give the same
        // message. Filling f2 alone passes, with null returned.
        assertEquals("辅助属性未填写。", BomRouterHelper.validateAuxptyMustInput(mat, flex));
        assertEquals("辅助属性未填写。", BomRouterHelper.validateAuxptyMustInput(mat, null));
        flex.set("value", "{\"f20\":4M}");
        assertEquals("辅助属性未填写。", BomRouterHelper.validateAuxptyMustInput(mat, flex));
        flex.set("value", "{\"f2\":4M}");
        assertNull(BomRouterHelper.validateAuxptyMustInput(mat, flex));
    }
}
