/*
 * Checks how MatDimensionHelper picks a calculation dimension per material for a cost type. A
 * setting entry on the material itself wins. Otherwise an entry on a group holding the material,
 * under the setting's group standard, applies. Four materials cover an own entry, a sub-group
 * member, a direct group member and a material with no setting.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class MatDimensionHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** A material's own setting, else its nearest group's; a configured-code-only dimension needs a configurable material. */
    @Test
    public void dimensionByMaterialThenGroup() {
        DynamicObject std = save("bd_materialgroupstandard", "number", "S");
        DynamicObject g01 = save("bd_materialgroup", "number", "01", "longnumber", "01");
        // The longnumber "01!0101" places group 0101 under group 01. That is how M2, which sits in
        // group 0101 only, reaches the entry made on group 01.
        DynamicObject g0101 = save("bd_materialgroup", "number", "0101", "longnumber", "01!0101");
        DynamicObject m1 = save("bd_material", "number", "M1", "configproperties", "1");
        DynamicObject m2 = save("bd_material", "number", "M2", "configproperties", "2");
        DynamicObject m3 = save("bd_material", "number", "M3", "configproperties", "1");
        // M2 and M4 have configproperties "2" and M1 and M3 have "1"; this is what the
        // configured-code check tells apart.
        DynamicObject m4 = save("bd_material", "number", "M4", "configproperties", "2");
        save("bd_materialgroupdetail", "standard", std, "group", g0101, "material", m2);
        save("bd_materialgroupdetail", "standard", std, "group", g01, "material", m3);
        DynamicObject d1 = save("cad_calcdimension", "dimension", "[material,auxpty]");
        DynamicObject d2 = save("cad_calcdimension", "dimension", "[configuredcode]");
        long costType = MemoryStore.nextId();
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cad_matcalcseting");
        DynamicObject byMat = setting.getDynamicObjectCollection("entryentity").addNew();
        byMat.set("material", m1);
        byMat.set("calcdimension", d1);
        DynamicObject byGroup = setting.getDynamicObjectCollection("entryentity").addNew();
        byGroup.set("materialgroup", g01);
        byGroup.set("calcdimension", d2);
        // The setting is enabled and tied to the cost type and to standard S, the same standard
        // the group details use.
        save(setting, "enable", "1", "costtype", costType, "materialgrpstd", std);

        Map<Long, DynamicObject> dims = MatDimensionHelper.getDimensionByMatIds(costType,
                new HashSet<>(Arrays.asList(id(m1), id(m2), id(m3), id(m4))));

        // M3 sits directly in group 01 but has configproperties "1", so it does not get the
        // configured-code dimension. M4 has neither an own entry nor a group, so it is missing
        // too.
        assertEquals(new HashSet<>(Arrays.asList(id(m1), id(m2))), dims.keySet());
        // M1 keeps the [material,auxpty] dimension of its own entry even though its
        // configproperties is "1".
        assertEquals(id(d1), dims.get(id(m1)).getLong("id"));
        assertEquals(id(d2), dims.get(id(m2)).getLong("id"));
    }
}
