/*
 * Checks the per-key batch lock. Each lock is built from a holder name, a key set and two more
 * strings. The tests expect a lock to take the keys no one else holds and to report the held keys
 * as failed, with a message naming the holder. A key is expected to come free once its holder
 * closes.
 */
package kd.macc.cad.common.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class RedisBatchLockTest {

    /** A key held by one lock is reported failed to a second lock until the first closes. */
    @Test
    public void heldKeyFailsForASecondLock() {
        RedisBatchLock first = new RedisBatchLock("calc", new HashSet<>(Arrays.asList("m1", "m2")), "sca", "B2");
        first.lock();
        RedisBatchLock second = new RedisBatchLock("import", new HashSet<>(Arrays.asList("m2", "m3")), "sca", "B2");
        // The second lock overlaps the first only on m2. So the expected split is m3 taken and m2
        // failed, and the failure message for m2 must contain "calc", the name of the lock holding
        // it.
        second.lock();

        assertEquals(Collections.singleton("m3"), second.getLockSucessKeys());
        assertEquals(Collections.singleton("m2"), second.getLockFailedKeys());
        assertTrue(second.getLockFailIdMsgMap().get("m2").contains("calc"));

        // After first closes, m2 must be free again, so a new lock on m2 alone takes it.
        first.close();
        RedisBatchLock third = new RedisBatchLock("import", Collections.singleton("m2"), "sca", "B2");
        third.lock();
        assertEquals(Collections.singleton("m2"), third.getLockSucessKeys());
    }

    /** Closing a lock already unlocked leaves a key that another lock took since then held. */
    @Test
    public void closeAfterUnlockKeepsAnotherHoldersKey() {
        RedisBatchLock first = new RedisBatchLock("calc", Collections.singleton("m1"), "sca", "B2-unlock");
        first.lock();
        // Order matters here: first releases m1, then second takes m1, then first closes. If the
        // close freed m1 again, third would get m1 instead of failing on it.
        first.unlock();
        RedisBatchLock second = new RedisBatchLock("import", Collections.singleton("m1"), "sca", "B2-unlock");
        second.lock();
        first.close();

        RedisBatchLock third = new RedisBatchLock("calc", Collections.singleton("m1"), "sca", "B2-unlock");
        third.lock();
        assertEquals(Collections.singleton("m1"), third.getLockFailedKeys());
    }
}
