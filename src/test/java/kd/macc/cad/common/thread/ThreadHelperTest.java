package kd.macc.cad.common.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;

public class ThreadHelperTest {

    @After
    public void clearContext() {
        RequestContext.set(null);
    }

    /** B1: the task runs on a pool thread of its task type, under the submitting user. */
    @Test
    public void submitRunsTheTaskOnThePoolAsTheCaller() throws Exception {
        RequestContext.get().setUserId("42");
        String caller = Thread.currentThread().getName();

        Future<String> result = ThreadHelper.submit(
                () -> Thread.currentThread().getName() + "/" + RequestContext.get().getUserId(), TaskType.CAD_SETTLE);

        String[] ran = result.get(10, TimeUnit.SECONDS).split("/");
        assertNotEquals(caller, ran[0]);
        assertEquals("42", ran[1]);
    }
}
