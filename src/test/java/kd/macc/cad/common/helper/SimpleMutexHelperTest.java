/*
 * Checks SimpleMutexHelper's exclusive locks as different users see them. `asUser` sets the user
 * id on the current RequestContext, so a lock taken as user 1 can then be tried as user 2. Each
 * test takes a lock, confirms that another user is refused with the expected tip, releases the
 * lock as its holder and confirms it is free again. Every lock taken is released before the test
 * ends, and `clearContext` drops the context after each test, so no test inherits a lock or a user
 * from another.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class SimpleMutexHelperTest {

    private static void asUser(String userId) {
        RequestContext.get().setUserId(userId);
    }

    private static long named(String entity, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj.getLong("id");
    }

    @After
    public void clearContext() {
        // Clears the context so that a user id set in one test does not carry into the next.
        RequestContext.set(null);
    }

    /** A held lock is refused to another user and freed only by its holder's release. */
    @Test
    public void lockIsRefusedToAnotherUserUntilReleased() {
        String type = SimpleMutexHelper.COSTOBJECT_IMPORT;
        asUser("1");
        // For this check, an empty string rather than null means the lock on this type and id was
        // granted.
        assertEquals("", SimpleMutexHelper.checkAndRequireXMutex(type, 7001L));

        asUser("2");
        // User 2 is refused because user 1 still holds the same type and id.
        assertEquals("当前核算组织正在进行引入，请稍后执行。", SimpleMutexHelper.checkAndRequireXMutex(type, 7001L));

        asUser("1");
        // The holder's release returns true, after which user 2 can take the lock.
        assertTrue(SimpleMutexHelper.releaseXMutex(type, 7001L));
        asUser("2");
        assertEquals("", SimpleMutexHelper.checkAndRequireXMutex(type, 7001L));
        SimpleMutexHelper.releaseXMutex(type, 7001L);
    }

    /** The fee-allocation locks are keyed by id and type and refused with the account's or scheme's own tip. */
    @Test
    public void mfgLocksNameTheAccountOrScheme() {
        // The mfg tips quote the saved record's name, so the account and scheme are saved after
        // the store is cleared.
        MemoryStore.clear();
        long account = named("cal_bd_costaccount", "Main book");
        long scheme = named("cad_planscheme", "Plan A");
        asUser("1");
        // These two checks return null on success, unlike the empty string of
        // checkAndRequireXMutex.
        assertNull(SimpleMutexHelper.mfgCheckAndRequireXMutex(SimpleMutexHelper.NONALLOC, account));
        assertNull(SimpleMutexHelper.planmfgCheckAndRequireXMutex(SimpleMutexHelper.PLANRATEIMPORT, scheme));

        asUser("2");
        assertEquals("【Main book】正在进行非生产分配，请稍后执行",
                SimpleMutexHelper.mfgCheckAndRequireXMutex(SimpleMutexHelper.NONALLOC, account));
        assertEquals("【Plan A】正在进行资源计划费率计算，请稍后执行",
                SimpleMutexHelper.planmfgCheckAndRequireXMutex(SimpleMutexHelper.PLANRATEIMPORT, scheme));

        asUser("1");
        // Release uses the key that the mfg check locked under: the id followed by the type text,
        // built here by long plus String concatenation, for example account + NONALLOC.
        assertTrue(SimpleMutexHelper.releaseXMutex(SimpleMutexHelper.NONALLOC, account + SimpleMutexHelper.NONALLOC));
        assertTrue(SimpleMutexHelper.releaseXMutex(SimpleMutexHelper.PLANRATEIMPORT, scheme + SimpleMutexHelper.PLANRATEIMPORT));
        asUser("2");
        assertNull(SimpleMutexHelper.mfgCheckAndRequireXMutex(SimpleMutexHelper.NONALLOC, account));
        SimpleMutexHelper.releaseXMutex(SimpleMutexHelper.NONALLOC, account + SimpleMutexHelper.NONALLOC);
    }

    /** Per-org mode holds only the org locks and a refused call keeps none; single mode holds the account lock. */
    @Test
    public void setLocksPerOrgOrPerAccount() {
        String type = SimpleMutexHelper.BASICALLOC;
        Set<Long> first = new LinkedHashSet<>(Arrays.asList(21L, 22L));
        Set<Long> second = new LinkedHashSet<>(Arrays.asList(23L, 22L));
        asUser("1");
        // In per-org mode (true), each org of the set is locked, here 21 and 22.
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, true, 7101L, first));

        asUser("2");
        String refused = "当前核算组织正在进行引入，请稍后执行。";
        // Refused because org 22 is held by user 1, and the refused call keeps nothing: user 3 can
        // lock org 23 straight after.
        assertEquals(refused, SimpleMutexHelper.checkMutexAndLock(type, true, 7101L, second));
        asUser("3");
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, true, 7101L, Collections.singleton(23L)));
        SimpleMutexHelper.releaseMuteFromSet(type, true, 7101L, Collections.singleton(23L));

        asUser("1");
        SimpleMutexHelper.releaseMuteFromSet(type, true, 7101L, first);
        // In single mode (false), the lock is on account 7101 and the org set is ignored, so null
        // is accepted.
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, false, 7101L, null));
        asUser("2");
        // While the account lock is held, per-org requests are refused with the same tip, even for
        // orgs that are no longer locked.
        assertEquals(refused, SimpleMutexHelper.checkMutexAndLock(type, true, 7101L, second));
        asUser("1");
        SimpleMutexHelper.releaseMuteFromSet(type, false, 7101L, null);
        asUser("2");
        // Once the account lock is released, the same per-org request succeeds.
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, true, 7101L, second));
        SimpleMutexHelper.releaseMuteFromSet(type, true, 7101L, second);
    }
}
