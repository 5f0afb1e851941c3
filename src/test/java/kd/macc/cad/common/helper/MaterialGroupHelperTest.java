/*
 * Checks MaterialGroupHelper in three areas: the classified material ids, data set and filter for
 * chosen groups under a group standard, and the group standards reachable from an org's path in
 * the control view set for an entity. Each test empties the store itself and seeds rows through a
 * local save that always sets a number.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class MaterialGroupHelperTest {

    /**
     * Creates an entity object with the given number plus property name/value pairs, saves it and
     * returns it; props must hold an even number of items.
     */
    private static DynamicObject save(String entity, String number, Object... props) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    /** A chosen group takes in its sub-groups' materials, within the given standard. */
    @Test
    public void classifiedMaterialsIncludeSubGroups() {
        MemoryStore.clear();
        DynamicObject std = save("bd_materialgroupstandard", "S1");
        DynamicObject other = save("bd_materialgroupstandard", "S2");
        DynamicObject g01 = save("bd_materialgroup", "01", "longnumber", "01", "name", "Metal");
        DynamicObject g0101 = save("bd_materialgroup", "0101", "longnumber", "01.01", "name", "Steel", "parent", g01);
        // Group 010 shares the text prefix 01 with the chosen group but is not under it, so M2 in
        // group 010 must stay out.
        DynamicObject g010 = save("bd_materialgroup", "010", "longnumber", "010", "name", "Wood");
        DynamicObject m1 = save("bd_material", "M1");
        DynamicObject m2 = save("bd_material", "M2");
        DynamicObject m3 = save("bd_material", "M3");
        save("bd_materialgroupdetail", "D1", "standard", std, "group", g0101, "material", m1);
        save("bd_materialgroupdetail", "D2", "standard", std, "group", g010, "material", m2);
        // M3 sits directly in the chosen group, and M1 sits in its sub-group 0101.
        save("bd_materialgroupdetail", "D3", "standard", std, "group", g01, "material", m3);
        // D4 puts M2 in group 01 under the other standard, which must not count for std.
        save("bd_materialgroupdetail", "D4", "standard", other, "group", g01, "material", m2);
        // The chosen groups are passed as query rows carrying id and longnumber.
        DynamicObjectCollection chosen = QueryServiceHelper.query("bd_materialgroup", "id,longnumber",
                new QFilter("number", "=", "01").toArray());

        Set<Long> ids = MaterialGroupHelper.getClassifiedMaterialId(chosen, false, std);
        DataSet ds = MaterialGroupHelper.getClassifiedMaterialDataSet(chosen, false, std,
                Collections.singleton((Long) m1.getPkValue()));

        assertEquals(new HashSet<>(Arrays.asList((Long) m1.getPkValue(), (Long) m3.getPkValue())), ids);
        Row row = ds.next();
        // The row carries the material number with the sub-group's longnumber, number and name,
        // not those of the chosen group.
        assertEquals("M1 01.01 0101 Steel", row.getString("materialnumber") + " " + row.getString("longnumber") + " "
                + row.getString("materialgroupnumber") + " " + row.getString("materialgroupname"));
        assertEquals(false, ds.hasNext());
    }

    /** With the no-group flag set, the material filter restricts nothing. */
    @Test
    public void noGroupFlagFilterKeepsEveryMaterial() {
        MemoryStore.clear();
        save("bd_material", "M1");
        save("bd_material", "M2");

        // Null groups and a null standard are accepted here because the flag is true.
        QFilter filter = MaterialGroupHelper.getClassifiedMaterialIdFilter(null, true, null);

        assertEquals(2, QueryServiceHelper.query("bd_material", "id", filter.toArray()).size());
    }

    /** The enabled group standards created by the orgs on the org's path in the entity's control view. */
    @Test
    public void groupStandardsOfOrgPathInControlView() {
        MemoryStore.clear();
        DynamicObject view = save("bos_org_viewschema", "V1");
        DynamicObject parent = save("bos_org", "P", "enable", "1");
        DynamicObject org = save("bos_org", "C", "enable", "1");
        DynamicObject aside = save("bos_org", "X", "enable", "1");
        save("bos_org_structure", "C", "org", org, "view", view, "longnumber", "P!C");
        // The org sits under P in view V1 and under X in view V2, so which parents count depends
        // on the view.
        save("bos_org_structure", "C2", "org", org, "view", save("bos_org_viewschema", "V2"), "longnumber", "X!C");
        DynamicObject s1 = save("bd_materialgroupstandard", "S1", "createorg", parent, "enable", "1");
        DynamicObject s2 = save("bd_materialgroupstandard", "S2", "createorg", org, "enable", "1");
        save("bd_materialgroupstandard", "S3", "createorg", aside, "enable", "1");
        // S3 belongs to X, which is reachable only through V2, and S4 is disabled.
        save("bd_materialgroupstandard", "S4", "createorg", org, "enable", "0");
        Long orgId = (Long) org.getPkValue();

        // Without a bd_ctrlstrategy row for bd_material, no standard is returned.
        assertEquals(Collections.emptyList(), MaterialGroupHelper.getGroupStandard("bd_material", orgId, true));
        // The strategy names V1 as the control view for bd_material, so the path P!C is followed.
        save("bd_ctrlstrategy", "CS", "entity", "bd_material", "ctrlview", view, "ctrlstrategy", "2");
        // S1 from parent P and S2 from the org itself come back in that order, leaving out S3 and
        // S4.
        assertEquals(Arrays.asList(s1.getPkValue(), s2.getPkValue()),
                MaterialGroupHelper.getGroupStandard("bd_material", orgId, true));
    }
}
