package kd.macc.cad.common.thread;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadHelperTest {

    /** The task runs on a pool thread of its task type and its result comes back to the caller. */
    @Test
    public void submitRunsTheTaskOnThePool() throws Exception {
        Future<String> result = ThreadHelper.submit(() -> Thread.currentThread().getName(), TaskType.CAD_SETTLE);

        assertNotEquals(Thread.currentThread().getName(), result.get(10, TimeUnit.SECONDS));
    }

    /** Execute runs the command on a pool thread, not the caller's. */
    @Test
    public void executeRunsTheCommandOnThePool() throws Exception {
        BlockingQueue<String> ranOn = new ArrayBlockingQueue<>(1);
        ThreadHelper.execute(() -> ranOn.add(Thread.currentThread().getName()), TaskType.CAD_SETTLE);

        String name = ranOn.poll(10, TimeUnit.SECONDS);
        assertNotNull(name);
        assertNotEquals(Thread.currentThread().getName(), name);
    }
}
