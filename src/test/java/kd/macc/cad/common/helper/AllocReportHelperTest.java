/*
 * Builds an allocation report through AllocReportHelper with three check items and three details,
 * saves it, and checks the report, its rows and the cad_allocreportdetail records.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.dto.AllocReport;

public class AllocReportHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The report's executor is taken from this user id, hence 42 below.
        RequestContext.get().setUserId("42");
    }

    @After
    public void clearContext() {
        // Clearing the context keeps the user id from reaching other tests.
        RequestContext.set(null);
    }

    /** Check items with details become a report, its rows and one detail record per failed item. */
    @Test
    public void allocationReportIsSavedWithItsDetailRecords() {
        AllocReport report = AllocReportHelper.initReport(7001L, 7101L, 7301L, 7401L, "alloc", "aca");
        AllocReportHelper.addCheckItem(report, "cc", "cost centers");
        // Only this item gets an explicit result, 4.
        AllocReportHelper.addCheckItem(report, "std", "standards", "4");
        AllocReportHelper.addCheckItem(report, "rate", "rates");
        AllocReportHelper.addCheckDatail(report, "cc", 7501L, "no cost object");
        AllocReportHelper.addCheckDatail(report, "std", 7502L, "no standard");
        // Details: cc gets one, std two, rate none.
        AllocReportHelper.addCheckDatail(report, "std", 7503L, "zero standard");
        AllocReportHelper.saveReport(report);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(report.getReportId(), "cad_allocreport");
        assertEquals(42L, saved.getLong("executor"));
        assertEquals("分配报告", saved.getString("reporttype"));
        assertEquals("3", saved.getString("status"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        // Row results: cc with details and no explicit result gives 2, std keeps its 4, rate
        // without details gives 1.
        assertEquals("2", rows.get(0).getString("allocresult"));
        assertEquals("4", rows.get(1).getString("allocresult"));
        assertEquals("1", rows.get(2).getString("allocresult"));
        // Each detail record is loaded by the primary key of its report row.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(rows.get(1).getPkValue(), "cad_allocreportdetail");
        assertEquals("standards", detail.getString("checkitemdesc"));
        DynamicObjectCollection details = detail.getDynamicObjectCollection("entryentity");
        assertEquals(2, details.size());
        assertEquals(7503L, details.get(1).getLong("subcostcenternum"));
        assertEquals("zero standard", details.get(1).getString("checkdetail"));
        // Two detail records exist, for cc and std; rate has none.
        assertEquals(2, MemoryStore.list("cad_allocreportdetail").size());
    }
}
