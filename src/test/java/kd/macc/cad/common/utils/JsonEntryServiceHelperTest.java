/*
 * Checks how a bill's entry stored as JSON is read back as rows. The JSON's "index" names the
 * fields and "data" holds one array per row. The test expects these rows, not the saved entry row,
 * to come out of queryJsonSubEntryDataSet under the selected aliases.
 */
package kd.macc.cad.common.utils;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class JsonEntryServiceHelperTest {

    /**
     * Every bill saved here has one real entry row (qty 1, bizdate 2024-01-01) next to its JSON
     * text. The expected rows show which of the two the query reads.
     */
    private static void save(String billno, String json) throws Exception {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_jsonbill");
        bill.set("billno", billno);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("qty", BigDecimal.ONE);
        entry.set("bizdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
        bill.set("entryentity_json", json);
        SaveServiceHelper.save(new DynamicObject[] { bill });
    }

    /** Each element of the JSON entry becomes a row; a bill without JSON keeps one row of defaults. */
    @Test
    public void jsonEntryExpandsIntoRows() throws Exception {
        MemoryStore.clear();
        // B2's JSON is empty. It is expected as "B2 0 null", so neither its saved qty 1 nor its
        // saved date 2024-01-01 appears.
        save("B2", "");
        // Two data rows, ("2024-01-31", 5) and ("2024-02-29", 7.5), in the field order given by
        // index.
        save("B1", "{\"index\":[\"bizdate\",\"qty\"],\"data\":[[\"2024-01-31\",5],[\"2024-02-29\",7.5]]}");

        // The last argument orders by billno, which puts B1's rows before B2.
        DataSet ds = JsonEntryServiceHelper.queryJsonSubEntryDataSet("test", "cad_jsonbill",
                "billno, entryentity.qty as qty, entryentity.bizdate as bizdate", "entryentity", null, "billno");

        List<String> rows = new ArrayList<>();
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd");
        for (Row row : ds) {
            // Dates print as MM-dd, and a null date prints as "null".
            rows.add(row.getString("billno") + " " + row.getBigDecimal("qty") + " "
                    + (row.getDate("bizdate") == null ? null : fmt.format(row.getDate("bizdate"))));
        }
        // 7.5 keeps its fraction and 5 prints without one, so the JSON numbers come back as
        // BigDecimal values of their written scale.
        assertEquals("[B1 5 01-31, B1 7.5 02-29, B2 0 null]", rows.toString());
    }

    /** A boolean field of the JSON entry is a column of its own. */
    @Test
    public void jsonEntryBooleanFieldIsAColumn() throws Exception {
        MemoryStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_jsonbill");
        bill.set("billno", "B1");
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("qty", BigDecimal.ONE);
        entry.set("isfree", Boolean.TRUE);
        // Two JSON rows with isfree true and false. The saved entry row (qty 1, isfree true) is
        // not expected in the output.
        bill.set("entryentity_json", "{\"index\":[\"qty\",\"isfree\"],\"data\":[[5,true],[2,false]]}");
        SaveServiceHelper.save(new DynamicObject[] { bill });

        // Ordered by qty, so the row with 2 comes before the row with 5.
        DataSet ds = JsonEntryServiceHelper.queryJsonSubEntryDataSet("test", "cad_jsonbill",
                "billno, entryentity.qty as qty, entryentity.isfree as isfree", "entryentity", null, "qty");

        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.getBigDecimal("qty") + " " + row.getBoolean("isfree"));
        }
        assertEquals("[2 false, 5 true]", rows.toString());
    }
}
