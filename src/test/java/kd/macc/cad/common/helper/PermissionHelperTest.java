package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.operate.MutexHelper;

public class PermissionHelperTest {

    @After
    public void clearContext() {
        RequestContext.set(null);
    }

    /** C50: the host grants every permission; a held record lock is seen with its holder. */
    @Test
    public void permissionsAndLockInfo() {
        RequestContext.get().setUserId("5");
        assertTrue(PermissionHelper.checkPermission(5L, 7L, "cad_costtype", "47150e89000000ac"));
        assertTrue(PermissionHelper.checkPermission("", 7L, "cad_costtype", "47150e89000000ac"));
        assertTrue(PermissionHelper.checkOrgPermission(5L, 7L, "cad_costtype", "47150e89000000ac"));

        assertFalse(PermissionHelper.isLock("9001", "modify", "cad_costtype"));
        MutexHelper.require("cad_costtype", 9001L, "modify", true, new StringBuilder());
        assertTrue(PermissionHelper.isLock("9001", "modify", "cad_costtype"));
        assertEquals("5", PermissionHelper.getLockInfo("9001", "modify", "cad_costtype").get("userid"));
        assertNull(PermissionHelper.getLockInfo("", "modify", "cad_costtype"));
        MutexHelper.release("cad_costtype", "modify", "9001");
    }
}
