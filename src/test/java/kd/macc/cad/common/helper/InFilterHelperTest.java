/*
 * Saves three materials and queries them by id in batches of two with an extra enable filter, then
 * checks that the rows from every batch are joined into one data set in order.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class InFilterHelperTest {

    /** Ids are queried in batches with the other filter, and the batches' rows are joined up. */
    @Test
    public void queryDataSetInUnionsBatches() {
        MemoryStore.clear();
        List<Object> ids = new ArrayList<>();
        // Each pair is a number and an enable flag; M02 is disabled, so the extra filter must drop
        // it.
        String[][] materials = { { "M01", "1" }, { "M02", "0" }, { "M03", "1" } };
        for (String[] m : materials) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_material");
            obj.set("number", m[0]);
            obj.set("enable", m[1]);
            SaveServiceHelper.save(new DynamicObject[] { obj });
            ids.add(obj.getPkValue());
        }

        // The last argument is the batch size: the ids split into [M01, M02] and [M03], and each
        // batch is queried with enable = 1.
        DataSet ds = InFilterHelper.queryDataSetIn("bd_material", "id,number", new QFilter("enable", "=", "1"), "id",
                ids, 2);

        List<String> numbers = new ArrayList<>();
        for (Row row : ds) {
            numbers.add(row.getString("number"));
        }
        // M01 comes from the first batch and M03 from the second, in id order.
        assertEquals("[M01, M03]", numbers.toString());
    }
}
