package kd.macc.cad.common.thread;

import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadHelperTest {

    /** B1: the task runs on a pool thread of its task type and its result comes back to the caller. */
    @Test
    public void submitRunsTheTaskOnThePool() throws Exception {
        Future<String> result = ThreadHelper.submit(() -> Thread.currentThread().getName(), TaskType.CAD_SETTLE);

        assertNotEquals(Thread.currentThread().getName(), result.get(10, TimeUnit.SECONDS));
    }
}
