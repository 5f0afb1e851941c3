/*
 * Tests NumDiffHelper.getNumDiff, which compares row counts of collected target bills with their
 * source bills per bill type letter. It returns per-org rows, a 合计 subtotal per type and a 总计
 * grand total. Org, materials, unit, config mappings, source bills and query params come from
 * LogarithmHelperTest's shared helpers, seeded in setUp. matUse builds a material use bill that
 * covers only one of two source rows, and rows() flattens each result row into one pipe-joined
 * string, so a whole result can be compared as one list.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.LogarithmHelperTest.config;
import static kd.macc.cad.common.helper.LogarithmHelperTest.costCenter;
import static kd.macc.cad.common.helper.LogarithmHelperTest.material;
import static kd.macc.cad.common.helper.LogarithmHelperTest.org;
import static kd.macc.cad.common.helper.LogarithmHelperTest.otherMaterial;
import static kd.macc.cad.common.helper.LogarithmHelperTest.param;
import static kd.macc.cad.common.helper.LogarithmHelperTest.save;
import static kd.macc.cad.common.helper.LogarithmHelperTest.sourceBill;
import static kd.macc.cad.common.helper.LogarithmHelperTest.splitOutsourcedOrder;
import static kd.macc.cad.common.helper.LogarithmHelperTest.unit;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NumDiffHelperTest {

    @Before
    public void setUp() {
        LogarithmHelperTest.seedOrg();
    }

    /**
     * Alternating target field and source field path, given to config in the same form as the
     * inline pairs in the output-bill test.
     */
    private static final String[] MAT_USE_MAPPING = {"costcenter", "billentry.costcenter", "bookdate", "bookdate",
            "entryentity.material", "billentry.material.masterid", "entryentity.qty", "billentry.baseqty"};

    /** Material use collected for the first of the two issued rows only, with another quantity. */
    @SuppressWarnings("deprecation")
    private static void matUse(String appNum) {
        String entity = appNum + "_matusecollect";
        config(appNum, entity, "im_mdc_mftproorder", MAT_USE_MAPPING);
        // Source issue bill with two billentry rows, base quantities 10 and 5.
        DynamicObject issue = sourceBill("im_mdc_mftproorder", "billentry", "baseqty", 10, 5);
        DynamicObject matUse = BusinessDataServiceHelper.newDynamicObject(entity);
        matUse.set("org", org);
        matUse.set("manuorg", org);
        matUse.set("appnum", appNum);
        matUse.set("billstatus", "C");
        matUse.set("srcbilltype", "im_mdc_mftproorder");
        matUse.set("bookdate", new Date(125, 0, 10));
        matUse.set("costcenter", costCenter);
        matUse.set("sourcebillid", issue.getLong("id"));
        DynamicObject row = matUse.getDynamicObjectCollection("entryentity").addNew();
        // Linked only to the first source row, with 8 instead of 10, so the bill counts 2 source
        // rows against 1 target row.
        row.set("sourcebillentryid", issue.getDynamicObjectCollection("billentry").get(0).getLong("id"));
        row.set("material", material);
        row.set("unit", unit);
        row.set("qty", BigDecimal.valueOf(8));
        SaveServiceHelper.save(new DynamicObject[]{matUse});
    }

    /**
     * Columns: target bill type, org name, source rows, target rows, rows missing, content flag.
     */
    private static List<String> rows(DataSet result) {
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            rows.add(row.getString("targetbill") + "|" + row.getString("entrybizorgname") + "|" + row.get("bizbillrow")
                    + "|" + row.get("targetbillrow") + "|" + row.get("numabnormal") + "|" + row.getString("contentabnormal"));
        }
        return rows;
    }

    /** Completed output and material use rows counted against their sources, with subtotals and total. */
    @Test
    @SuppressWarnings("deprecation")
    public void rowCountsPerTargetBillWithSubtotalsAndTotal() {
        // Material use appears as type E in the result, and the completed output bills below
        // appear as type C.
        matUse("sca");
        config("sca", "cad_factnedoutputbill", "im_mdc_mftmanuinbill", "costcenter", "billentry.costcenter",
                "bookdate", "bookdate", "material", "billentry.material.masterid", "baseunit", "billentry.baseunit",
                "completeqty", "billentry.baseqty");
        DynamicObject inBill = sourceBill("im_mdc_mftmanuinbill", "billentry", "baseqty", 3, 4);
        // One output bill per inBill row, quantities 3 and 4 as in the source, so both source rows
        // are matched and none is missing.
        for (int i = 0; i < 2; i++) {
            save("cad_factnedoutputbill", "org", org, "manuorg", org, "appnum", "sca", "billstatus", "C",
                    "completetype", "WIPCOMPELETE", "srcbilltype", "im_mdc_mftmanuinbill",
                    "bookdate", new Date(125, 0, 10), "billno", "FO-" + i, "costcenter", costCenter,
                    "sourcebill", inBill.getLong("id"),
                    "sourcebillentry", inBill.getDynamicObjectCollection("billentry").get(i).getLong("id"),
                    "material", i == 0 ? material : otherMaterial, "baseunit", unit, "completeqty", BigDecimal.valueOf(3 + i));
        }

        // The E group comes before C although "C" is asked first; the total sums the groups: 2+2=4
        // source rows, 1+2=3 target rows, 1+0=1 missing, with target type and content left empty.
        assertEquals(Arrays.asList("E|Org 1|2|1|1|是", "E|合计|2|1|1|", "C|Org 1|2|2|0|是", "C|合计|2|2|0|", "|总计|4|3|1|"),
                rows(NumDiffHelper.getNumDiff(param("sca"), new String[]{"C", "E"})));
    }

    /** For aca the material use difference is read from aca_matusecollect. */
    @Test
    public void acaMaterialUseDifferenceIsMarked() {
        matUse("aca");
        // Same setup for aca gives only the E group and the total, so the material use rows are
        // found under the aca bill too.
        assertEquals(Arrays.asList("E|Org 1|2|1|1|是", "E|合计|2|1|1|", "|总计|2|1|1|"),
                rows(NumDiffHelper.getNumDiff(param("aca"), new String[]{"E"})));
    }

    /** A planned-output row from an outsourced order split log counts under the outsourced order. */
    @Test
    public void outsourcedSplitLogFoldsIntoOutsourcedOrder() {
        // The three log entity numbers are registered as object types before the outsourced order
        // is split.
        for (String logEntity : new String[]{"pom_xmftorderlog", "om_xmftorderlog", "om_mftorder_splitog"}) {
            save("bos_objecttype", "number", logEntity);
        }
        splitOutsourcedOrder();

        List<String> rows = new ArrayList<>();
        for (Row row : NumDiffHelper.getNumDiff(param("sca"), new String[]{"B"})) {
            rows.add(row.getString("entrybizorgname") + "|" + row.getString("sourcebilltype") + "|" + row.get("numabnormal"));
        }
        // Only type B is asked; the org row shows the source type 委外工单 with 1 missing row, and
        // subtotal and total repeat that 1.
        assertEquals(Arrays.asList("Org 1|委外工单|1", "合计||1", "总计||1"), rows);
    }
}
