/*
 * Runs one always-failing check item through AbstractSingleCalcCheckAction.execute against the
 * in-memory store and checks where its result lands per task type: a check-result record and task
 * progress for standard calculation, the report entry, detail record and task entry for finish
 * calculation, and the detail currency for cost reduction.
 */
package kd.macc.cad.common.check;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class AbstractCalcCheckActionTest {

    /** A check item that fails with one detail line. */
    static class MissingPriceCheck extends AbstractSingleCalcCheckAction {
        /**
         * Marks the item context that run attaches as failed, with a summary line and one detail.
         */
        @Override
        protected void doCheck() {
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult("1 material has no price");
            CalcCheckDetailResultInfo detail = new CalcCheckDetailResultInfo();
            detail.setCheckDetailResult("material M1 has no price");
            getSingleCheckContext().getCheckDetailResult().add(detail);
        }
    }

    @Before
    public void setUp() {
        // Clearing keeps records of an earlier test out of the loadSingle lookups below.
        MemoryStore.clear();
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Builds a run context from task type, task id and result id, attaches one item with level 2,
     * unit progress 10 and an operation suggestion, executes the failing check and returns the
     * context for its counters.
     */
    private static CalcCheckContext run(String taskType, Long taskId, Long resultId, Long itemId) {
        CalcCheckContext context = new CalcCheckContext();
        context.setTaskType(taskType);
        context.setTaskId(taskId);
        context.setCheckResultId(resultId);
        SingleCalcCheckContext item = new SingleCalcCheckContext();
        item.setItemId(itemId);
        item.setItemName("price check");
        item.setCheckLevel("2");
        item.setUnitProcess(10);
        item.setItemOpSuggest("maintain the price");
        MissingPriceCheck check = new MissingPriceCheck();
        check.setSingleCheckContext(item);
        check.execute(context);
        return context;
    }

    /** The same failing item run for a standard calculation and for a finish calculation. */
    @Test
    public void checkItemWritesResultAndProgressPerTaskType() {
        DynamicObject calcTask = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
        calcTask.set("starttime", new Date());
        // Progress starts at 20, so adding the item's unit progress of 10 gives the 30 asserted
        // below.
        calcTask.set("progress", 20);
        save(calcTask);
        // The calculation task record serves as both task id and check result id.
        CalcCheckContext std = run("cad_stdcalcnew", calcTask.getLong("id"), calcTask.getLong("id"), 501L);
        assertEquals(1L, std.getFailCount().longValue());
        // The result record is found by item id 501 and the task record id; its description and
        // one detail line must match what doCheck wrote.
        DynamicObject stdResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", "id",
                new QFilter[]{new QFilter("checkitem", "=", 501L), new QFilter("calctaskrecord", "=", calcTask.getLong("id"))});
        assertEquals("2", stdResult.getString("checkresult"));
        assertEquals("1 material has no price", stdResult.getString("checkresultdesc"));
        DynamicObjectCollection stdDetails = stdResult.getDynamicObjectCollection("entryentity");
        assertEquals(1, stdDetails.size());
        assertEquals("material M1 has no price", stdDetails.get(0).getString("errordesc"));
        assertEquals(30, BusinessDataServiceHelper.loadSingle(calcTask.getLong("id"), "cad_calctaskrecord").getInt("progress"));

        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_calcreport");
        report.set("accountorg", 601L);
        report.set("currency", 602L);
        save(report);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        task.set("starttime", new Date());
        // This entry's detailconfig 502 matches the item id passed to run, so it is the entry
        // whose substatus should become 4.
        task.getDynamicObjectCollection("entryentity").addNew().set("detailconfig", 502L);
        save(task);
        // For finish calculation the result id is the report's id, so the result goes into that
        // report's first entry.
        run("sca_finishcalwizards", task.getLong("id"), report.getLong("id"), 502L);
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(report.getLong("id"), "sca_calcreport")
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals("6", entry.getString("dtstatus"));
        assertEquals("maintain the price", entry.getString("tip"));
        // The detail record is loaded by the entry's id and carries the report's accountorg and
        // currency.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(entry.getLong("id"), "sca_checkdetail");
        assertEquals(601L, detail.getLong("org"));
        assertEquals(602L, detail.getLong("currency"));
        assertEquals("material M1 has no price", detail.getDynamicObjectCollection("entryentity").get(0).getString("checkdetail"));
        DynamicObject savedTask = BusinessDataServiceHelper.loadSingle(task.getLong("id"), "sca_taskrecord");
        // No progress was set on this task, so the item's unit progress of 10 is the whole value.
        assertEquals(10, savedTask.getInt("progress"));
        assertEquals("4", savedTask.getDynamicObjectCollection("entryentity").get(0).getString("substatus"));
    }

    /** The cost reduction detail takes the report's currency. */
    @Test
    public void reductionDetailTakesReportCurrency() {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("sca_reductreport");
        report.set("org", 701L);
        report.set("currency", 702L);
        save(report);
        // Cost reduction runs with task id 0 and the reduction report's id as result id.
        run("sca_factcostreduction", 0L, report.getLong("id"), 503L);
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(report.getLong("id"), "sca_reductreport")
                .getDynamicObjectCollection("entryentity").get(0);
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(entry.getLong("id"), "sca_reductcheckdetail");
        assertEquals(702L, detail.getLong("currency"));
    }
}
