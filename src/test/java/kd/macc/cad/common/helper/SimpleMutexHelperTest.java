package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;

public class SimpleMutexHelperTest {

    private static void asUser(String userId) {
        RequestContext.get().setUserId(userId);
    }

    @After
    public void clearContext() {
        RequestContext.set(null);
    }

    /** B4: a held lock is refused to another user and freed only by its holder's release. */
    @Test
    public void lockIsRefusedToAnotherUserUntilReleased() {
        String type = SimpleMutexHelper.COSTOBJECT_IMPORT;
        asUser("1");
        assertEquals("", SimpleMutexHelper.checkAndRequireXMutex(type, 7001L));

        asUser("2");
        assertEquals("当前核算组织正在进行引入，请稍后执行。", SimpleMutexHelper.checkAndRequireXMutex(type, 7001L));

        asUser("1");
        assertTrue(SimpleMutexHelper.releaseXMutex(type, 7001L));
        asUser("2");
        assertEquals("", SimpleMutexHelper.checkAndRequireXMutex(type, 7001L));
        SimpleMutexHelper.releaseXMutex(type, 7001L);
    }
}
