/*
 * Checks ProgressHelper, which keeps a ProgressParamDto per progress id and shows the
 * cad_common_progress form for it. excute opens the form and hands the task off. The test waits on
 * a latch before reading back what the task wrote, because the task may run on another thread.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormViewStub;
import kd.macc.cad.common.dto.ProgressParamDto;

public class ProgressHelperTest {

    /** The progress form is shown, the task's steps add up, and -1 completes to the total. */
    @Test
    public void taskProgressIsKeptUnderTheProgressId() throws Exception {
        // A view stub with no model; it records the forms shown on it.
        FormViewStub view = new FormViewStub("cad_test", null);
        CountDownLatch done = new CountDownLatch(1);

        // The first step sets 3 of 8, and the second adds 2 with no total, giving complete 5 while
        // the total stays 8 and opContent comes from the last call.
        ProgressHelper.excute(view, "p56", "calc", () -> {
            ProgressHelper.setProgress("p56", "load", 3, 8, "row");
            ProgressHelper.setProgress("p56", "calc", 2, "row");
            done.countDown();
        });
        // Waits at most ten seconds for the task; a timeout fails the assertion rather than
        // hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cad_common_progress", shown.getFormId());
        assertEquals("p56", shown.getCustomParam("progressId"));
        ProgressParamDto param = ProgressHelper.getProgressParam("p56");
        assertEquals("calc", param.getOpContent());
        assertEquals(Integer.valueOf(5), param.getComplete());
        assertEquals(Integer.valueOf(8), param.getTotal());

        // -1 as the count sets complete to the total, here 8.
        ProgressHelper.refreshProgress("end", -1, 0, false, "p56");
        assertEquals(Integer.valueOf(8), ProgressHelper.getProgressParam("p56").getComplete());

        // what the task sets is what the progress form reads back
        ProgressHelper.showError("p56", "stopped");
        ProgressHelper.showSuccess("p56", "done", 3);
        param = ProgressHelper.getProgressParam("p56");
        assertEquals("stopped", param.getError());
        assertEquals("done", param.getSuccess());
        assertEquals(Integer.valueOf(3), param.getDurationTimes());
        // The unit read back is 步, not the row passed with the steps.
        assertEquals("步", param.getUnit());
    }

    /** A step added to a fresh progress record counts from zero. */
    @Test
    public void addedStepOnFreshProgressCountsFromZero() {
        // Starts from an empty record so there is no earlier count to add to.
        ProgressHelper.setProgressParam("p56-add", new ProgressParamDto());
        // With the add flag true, the 1 is added to the record's count instead of replacing it.
        ProgressHelper.refreshProgress("step", 1, 0, true, "p56-add");
        assertEquals(Integer.valueOf(1), ProgressHelper.getProgressParam("p56-add").getComplete());
    }
}
