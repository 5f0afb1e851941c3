/*
 * Checks that unions of data sets line up columns by name rather than by position. A column
 * missing from one side is filled in, and the first set's column order is kept.
 */
package kd.macc.cad.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class DataSetUtilsTest {

    @Before
    public void setUp() {
        // Saves one material with number and name, and one group with a number only. So the group
        // side lacks a name value.
        MemoryStore.clear();
        save("bd_material", "M01", "Steel");
        save("bd_materialgroup", "G01", null);
    }

    private static void save(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        if (name != null) {
            obj.set("name", name);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    /** A column missing in the second set is added with its type's default, columns aligned by name. */
    @Test
    public void unionAlignsColumns() {
        // materials has number and name; groups selects only number, so the two sets differ in
        // columns.
        DataSet materials = QueryServiceHelper.queryDataSet("test", "bd_material", "number,name", null, null);
        DataSet groups = QueryServiceHelper.queryDataSet("test", "bd_materialgroup", "number", null, null);

        // The test expects the missing name of G01 to read back as an empty string (see "G01:"
        // below), not as "null".
        DataSet all = DataSetUtils.unionIfRowDiff(materials, groups);
        // all is used twice, so each use takes a copy. The second copy lists name before number,
        // yet the result keeps number, name.
        DataSet again = DataSetUtils.union(all.copy(), all.copy().select("name,number"));

        assertArrayEquals(new String[] { "number", "name" }, again.getRowMeta().getFieldNames());
        List<String> rows = new ArrayList<>();
        for (Row row : again) {
            rows.add(row.getString("number") + ":" + row.getString("name"));
        }
        // Four rows: the two of all, then the same two from the reordered copy.
        assertEquals("[M01:Steel, G01:, M01:Steel, G01:]", rows.toString());
    }
}
