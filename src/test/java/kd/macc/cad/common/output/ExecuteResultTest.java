/*
 * Checks which kind of display ExecuteResult chooses on a form view. With both an error
 * notification and error details set, showNotificationSample is expected to raise no error
 * notification and exactly one message carrying the detail text.
 */
package kd.macc.cad.common.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.form.FormViewStub;

public class ExecuteResultTest {

    /** A long error with error details is shown as a details message box, not a notification. */
    @Test
    public void longErrorWithDetailsShowsMessageBox() {
        ExecuteResult result = new ExecuteResult();
        result.setErrorNotification("import failed for several cost centers, see the details listed below");
        result.setErrorInfo(Collections.singleton("cost center CC01 has no account"));
        // FormViewStub records the notifications and messages it is given, so the assertions can
        // read which display was used.
        FormViewStub view = new FormViewStub("cad_test", null);

        result.showNotificationSample(view);

        assertTrue(view.getErrorNotifications().isEmpty());
        assertEquals(1, view.getMessages().size());
        assertTrue(view.getMessages().get(0).contains("cost center CC01 has no account"));
    }
}
