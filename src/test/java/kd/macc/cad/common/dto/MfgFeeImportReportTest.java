/*
 * Covers the manufacturing fee import report, saved at the start of a run, filled with steps,
 * scheme configs, bill differences and errors, then merged into its stored record and saved again;
 * a plan fee report and config deduplication are checked too.
 */
package kd.macc.cad.common.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.enums.CollectStatus;

public class MfgFeeImportReportTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Every config gets period 7301, so two built with the same arguments describe the same
     * scheme.
     */
    private static MfgFeeReportConfig config(long account, long book, String srcBill) {
        MfgFeeReportConfig config = new MfgFeeReportConfig();
        config.setAccountOrgId(account);
        config.setPeriodId(7301L);
        config.setAccountBook(book);
        config.setSrcBill(srcBill);
        return config;
    }

    /** Saved at the start of a run, filled while it runs and saved again with its rows at its end. */
    @Test
    public void feeImportReportIsSavedWithStepsConfigsAndDiffs() {
        MfgFeeImportReport report = new MfgFeeImportReport();
        // A global id is set before the first save so the record can be reloaded by
        // report.getId().
        report.setId(DB.genGlobalLongId());
        report.setOrgId(7001L);
        report.setAppNum("sca");
        SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic()});

        report.logReportDetail("query schemes");
        report.getMfgFeeReportConfigSet().add(config(7101L, 7201L, "gl"));
        // The same config added twice leaves one configentry row.
        report.getMfgFeeReportConfigSet().add(config(7101L, 7201L, "gl"));
        // The check description lands on the current step, the first, as asserted below.
        report.logCheckDesc("2 schemes");
        report.logReportDetail("build bills");
        report.getCollectDiffs().add(new CollectDiff("V2", 1, "gl_voucher", "no rate"));
        // Diffs are added V2 then V1 but saved V1 first, and this reason's CRLF is saved as a
        // space.
        report.getCollectDiffs().add(new CollectDiff("V1", 3, "gl_voucher", "no\r\naccount"));
        report.logError(new IllegalStateException("boom"), "failed");
        // Reasons for one bill number are joined with the full-width semicolon; an empty bill
        // number is ignored, so the map holds only V1.
        report.logErrorMsg("V1", "no account");
        report.logErrorMsg("V1", "no rate");
        report.logErrorMsg("", "ignored");
        assertEquals(1, report.getBillNoReasonMap().size());
        assertEquals("no account；no rate", report.getBillNoReasonMap().get("V1"));

        // The stored record is reloaded and given the report's error flag, and
        // transfer2Dynamic(stored) fills that record for the second save.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_mfgfee_report");
        stored.set("error", report.getError());
        SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic(stored)});

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_mfgfee_report");
        assertEquals(7001L, saved.getLong("org"));
        assertTrue(saved.getBoolean("error"));
        DynamicObjectCollection steps = saved.getDynamicObjectCollection("stepentry");
        // query schemes succeeded with the check description, build bills failed with the error
        // tip.
        assertEquals(2, steps.size());
        assertEquals(CollectStatus.SUCCESS.getKey(), steps.get(0).getString("result"));
        assertEquals("2 schemes", steps.get(0).getString("checkdesc"));
        assertEquals(CollectStatus.FAILURE.getKey(), steps.get(1).getString("result"));
        assertEquals("failed", steps.get(1).getString("tip"));
        DynamicObjectCollection configs = saved.getDynamicObjectCollection("configentry");
        assertEquals(1, configs.size());
        assertEquals(7201L, configs.get(0).getLong("accountbook"));
        DynamicObjectCollection diffs = saved.getDynamicObjectCollection("diffentry");
        assertEquals(2, diffs.size());
        assertEquals("V1", diffs.get(0).getString("srcbillno"));
        assertEquals("no account", diffs.get(0).getString("reason"));
        assertEquals("V2", diffs.get(1).getString("srcbillno"));

        // The plan report gets no explicit id; it is reloaded by the primary key of the object
        // transfer2Dynamic built.
        PlanFeeImportReport plan = new PlanFeeImportReport();
        plan.setOrgId(7002L);
        plan.logReportDetail("query plan schemes");
        // logTipMarkError adds a tip and a tag and marks the report failed; the saved tag gains a
        // leading newline.
        plan.logTipMarkError("no currency", "ap_init");
        DynamicObject planReport = plan.transfer2Dynamic();
        SaveServiceHelper.save(new DynamicObject[]{planReport});
        DynamicObject planSaved = BusinessDataServiceHelper.loadSingle(planReport.getPkValue(), "cad_mfgfee_report");
        assertTrue(planSaved.getBoolean("error"));
        DynamicObjectCollection planSteps = planSaved.getDynamicObjectCollection("stepentry");
        assertEquals(1, planSteps.size());
        assertEquals("no currency", planSteps.get(0).getString("tip"));
        assertEquals("\nap_init", planSteps.get(0).getString("tip_tag"));
    }

    /** Two configs whose account has no period (import addToConfig) collapse into one row. */
    @Test
    public void configsWithoutPeriodCollapseIntoOneRow() {
        MfgFeeImportReport report = new MfgFeeImportReport();
        for (int i = 0; i < 2; i++) {
            MfgFeeReportConfig config = config(7101L, 7201L, "gl");
            // Without a period the two configs are otherwise identical and yield one row.
            config.setPeriodId(null);
            report.getMfgFeeReportConfigSet().add(config);
        }
        assertEquals(1, report.transfer2Dynamic().getDynamicObjectCollection("configentry").size());
    }
}
