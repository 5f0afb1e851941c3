/*
 * Checks the material range import for a manufacturing org in three steps. getBomMaterialIdList
 * gathers the materials with a BOM of the org whose type is not in the bomTypeIdList parameter.
 * queryMaterialProduceListByParam keeps those in the chosen group whose manufacturing info
 * qualifies. saveAndUpdateMaterialRange writes them to cad_autocalcmatrange, which starts with two
 * rows and is read back at the end.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;

public class MaterialRangeImportHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** BOM materials of the group that are not purchased, saved as range rows (changed attribute re-inserted). */
    @Test
    public void candidatesSavedToRange() {
        long org = MemoryStore.nextId();
        DynamicObject std = save("bd_materialgroupstandard", "number", "S");
        DynamicObject group = save("bd_materialgroup", "number", "01", "longnumber", "01", "standard", std);
        long excludedType = MemoryStore.nextId();
        save("cad_bgparam", "key", "bomTypeIdList", "value", String.valueOf(excludedType));
        // Each material M0 to M4 gets one manufacturing attribute. All but M4 join the group, and
        // only M1 has configproperties "2".
        String[] attrs = {"10030", "10020", "10040", "10030", "10030"};
        long[] m = new long[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            DynamicObject mat = save("bd_material", "number", "M" + i, "configproperties", i == 1 ? "2" : "1");
            m[i] = id(save(mat, "masterid", mat.getPkValue()));
            save("bd_materialmftinfo", "masterid", m[i], "materialattr", attrs[i], "createorg", org, "enable", "1", "status", "C");
            if (i < 4) {
                save("bd_materialgroupdetail", "standard", std, "group", group, "material", m[i]);
            }
            // M3's BOM has the type listed in bomTypeIdList; every other BOM has type 1.
            save("pdm_mftbom", "material", mat, "createorg", org, "type", i == 3 ? excludedType : 1L, "enable", "1", "status", "C");
        }
        save("cad_autocalcmatrange", "manuorg", org, "material", m[0], "materialattr", "A");
        // M0 and M1 start in the range with attribute "A".
        save("cad_autocalcmatrange", "manuorg", org, "material", m[1], "materialattr", "A");

        List<Long> bomMats = MaterialRangeImportHelper.getBomMaterialIdList(org);
        // M3 drops out through its BOM type, while M4 stays in this list although it is outside
        // the group.
        assertEquals(new HashSet<>(Arrays.asList(m[0], m[1], m[2], m[4])), new HashSet<>(bomMats));
        List<Map<String, Object>> candidates = MaterialRangeImportHelper.queryMaterialProduceListByParam(id(std),
                Collections.singletonList(id(group)), org, bomMats);
        // Two of the group's three BOM materials (M0, M1, M2) are candidates; the final range
        // shows M2 is not saved.
        assertEquals(2, candidates.size());
        // The count of 1 matches M1, whose row ends with attribute "D" and configmat true. M0
        // keeps its earlier row.
        assertEquals(1, MaterialRangeImportHelper.saveAndUpdateMaterialRange(candidates, org));

        Map<Long, String> range = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_autocalcmatrange", "material,materialattr,configmat", null)) {
            range.put(row.getLong("material"), row.getString("materialattr") + row.getBoolean("configmat"));
        }
        Map<Long, String> expected = new HashMap<>();
        expected.put(m[0], "Afalse");
        expected.put(m[1], "Dtrue");
        assertEquals(expected, range);
    }
}
