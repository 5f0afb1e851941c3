/*
 * Builds an in-memory entry grid of five quantity rows, marks row 1 as current and qty as the
 * focused field, then runs the batch fill and checks which rows took row 1's value.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.DataModelStub;
import kd.bos.form.FormViewStub;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FillBatchHelperTest {

    /** The focused value fills blank and zero rows below the current row only. */
    @Test
    public void fillsBlankAndZeroRowsBelowCurrentRow() {
        DataModelStub model = new DataModelStub(BusinessDataServiceHelper.newDynamicObject("sca_matallocstd"),
                "entryentity");
        // Rows 0 to 4 hold blank, 5, blank, zero and 7, so row 1 supplies the value and rows 2 and
        // 3 are the gaps to fill.
        Object[] qtys = {null, new BigDecimal("5"), null, BigDecimal.ZERO, new BigDecimal("7")};
        for (int i = 0; i < qtys.length; i++) {
            model.createNewEntryRow("entryentity");
            model.setValue("qty", qtys[i], i);
        }
        model.setEntryCurrentRowIndex("entryentity", 1);
        FormViewStub view = new FormViewStub("sca_matallocstd", model);
        EntryGrid grid = new EntryGrid("entryentity");
        // The focus field names the column whose current value is copied down.
        grid.getEntryState().setFocusField("qty");
        view.addControl(grid);

        FillBatchHelper.batchFill(view, "entryentity", new String[] {"qty"});

        // Row 0 sits above the current row and stays blank; row 4 already holds a non-zero 7 and
        // keeps it.
        assertNull(model.getValue("qty", 0));
        assertEquals(new BigDecimal("5"), model.getValue("qty", 2));
        assertEquals(new BigDecimal("5"), model.getValue("qty", 3));
        assertEquals(new BigDecimal("7"), model.getValue("qty", 4));
    }
}
