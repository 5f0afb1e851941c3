/*
 * Checks the per-cost-account mutex. While user 1 holds MATALLOC_ALLOCATE, user 2 is expected to
 * get a busy text instead of null, both from requireMutex and from checkAllocCalcMutex. A
 * different mutex kind on the same account is still granted. The acting user is switched through
 * RequestContext, which is cleared after each test.
 */
package kd.macc.cad.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.enums.AcaMutexEnum;

public class AcaMutexHelperTest {

    /**
     * requireMutex and releaseMutex then run as this user.
     */
    private static void asUser(String userId) {
        RequestContext.get().setUserId(userId);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @After
    public void clearContext() {
        RequestContext.set(null);
    }

    /** A running allocation keeps a second user out of the same cost account until it is released. */
    @Test
    public void secondHolderIsRefusedUntilRelease() {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        account.set("name", "Main");
        SaveServiceHelper.save(new DynamicObject[]{account});
        long accountId = account.getLong("id");
        // The expected refusal text embeds the account name "Main" saved above.
        String busy = "成本账簿:Main正在进行材料耗用分配，请稍后执行。";

        asUser("1");
        // null means the mutex was granted.
        assertNull(AcaMutexHelper.requireMutex(AcaMutexEnum.MATALLOC_ALLOCATE, accountId));
        asUser("2");
        assertEquals(busy, AcaMutexHelper.requireMutex(AcaMutexEnum.MATALLOC_ALLOCATE, accountId));
        // checkAllocCalcMutex takes the account id as a string and gives the same busy text while
        // the allocation is held.
        assertEquals(busy, AcaMutexHelper.checkAllocCalcMutex(String.valueOf(accountId)));
        // REALTIME_CALCULATE is granted even while MATALLOC_ALLOCATE is held. It is released at
        // once so it does not remain held.
        assertNull(AcaMutexHelper.requireMutex(AcaMutexEnum.REALTIME_CALCULATE, accountId));
        AcaMutexHelper.releaseMutex(AcaMutexEnum.REALTIME_CALCULATE, accountId);

        asUser("1");
        // Release happens as user 1, the holder. Afterwards the check gives an empty string, not
        // null.
        AcaMutexHelper.releaseMutex(AcaMutexEnum.MATALLOC_ALLOCATE, accountId);
        asUser("2");
        assertEquals("", AcaMutexHelper.checkAllocCalcMutex(String.valueOf(accountId)));
    }
}
