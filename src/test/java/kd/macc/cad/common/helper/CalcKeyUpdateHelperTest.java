/*
 * Checks updateKeyColByCostType on four stored documents. These are a simulation result with a
 * child entry, a cost BOM entry, a router setting material entry, and a price that already has a
 * key. After the update, the expected keys are fetched with getCalcKey from the same dimension
 * values. Each stored key column and key id is compared against them, and the keyed price must
 * keep its values.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.dto.Keycol;

public class CalcKeyUpdateHelperTest {

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    /**
     * Builds a map from alternating name and value arguments. The arguments must come in pairs,
     * since an odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The static key cache is cleared with the store, so keys from one test are not seen by
        // another.
        CalcKeyHelper.accountKeycolLocalCache.clear();
    }

    /** Documents and entry rows without a key get the key of their dimensions; keyed ones stay. */
    @Test
    public void rekeysDocumentsWithoutKey() {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
        result.set("material", 10L);
        result.set("lot", "L");
        DynamicObject sub = result.getDynamicObjectCollection("entryentity").addNew();
        sub.set("submaterial", 11L);
        long resultId = save(result);
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("cad_costbom");
        bom.getDynamicObjectCollection("entry").addNew().set("entrymaterial", 11L);
        long bomId = save(bom);
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cad_routersetting");
        setting.getDynamicObjectCollection("materialentry").addNew().set("material", 11L);
        long settingId = save(setting);
        DynamicObject price = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
        price.set("keycol", "kept");
        price.set("keycolid", 5L);
        long priceId = save(price);

        // A fresh store id is passed as the cost type, and no cad_costtype record is saved for it;
        // the update is still expected to key all three unkeyed documents.
        CalcKeyUpdateHelper.updateKeyColByCostType(MemoryStore.nextId());

        // With create true, getCalcKey returns the key the update already stored for these values,
        // so the ids compared below must match. The head key covers material 10 and lot L. The
        // child key covers material 11 alone and is shared by all three entry rows.
        Keycol head = CalcKeyHelper.getCalcKey(values("material", 10L, "lot", "L"), Collections.<String>emptyList(), true);
        Keycol child = CalcKeyHelper.getCalcKey(values("material", 11L), Collections.<String>emptyList(), true);
        DynamicObject savedResult = MemoryStore.get("cad_calcsimulationresult", resultId);
        assertEquals(head.getKeycol(), savedResult.getString("keycol"));
        assertEquals(head.getId(), savedResult.getLong("keycolid"));
        DynamicObject savedSub = savedResult.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(child.getKeycol(), savedSub.getString("subkeycol"));
        assertEquals(child.getId(), savedSub.getLong("subkeycolid"));
        assertEquals(child.getKeycol(), MemoryStore.get("cad_costbom", bomId).getDynamicObjectCollection("entry").get(0).getString("entrykeycol"));
        assertEquals(child.getId(), MemoryStore.get("cad_routersetting", settingId).getDynamicObjectCollection("materialentry").get(0).getLong("keycolid"));
        // A price that already has keycol and keycolid set is left alone by the update.
        assertEquals("kept", MemoryStore.get("cad_purprices", priceId).getString("keycol"));
    }
}
