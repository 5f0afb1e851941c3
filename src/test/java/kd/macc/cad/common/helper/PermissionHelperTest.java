/*
 * Checks PermissionHelper against the in-memory store: which orgs a user may use for an entity, as
 * derived from perm_grant rows, and how mutex locks on a record are reported. Two bos_org rows are
 * seeded. The checks run first with no grant, then again after one grant for user 5, and finally a
 * lock is taken and released through MutexHelper. The request context user is set to 5 so that the
 * lock holder can be read back.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.operate.MutexHelper;
import kd.bos.stub.MemoryStore;

public class PermissionHelperTest {

    /**
     * Clears the thread's request context after each test so that the user id set below does not
     * carry into later tests.
     */
    @After
    public void clearContext() {
        RequestContext.set(null);
    }

    /**
     * A user without grants is permitted every org of bos_org, one with grants the granted orgs only; a
     * held record lock is seen with its holder.
     */
    @Test
    public void permissionsAndLockInfo() {
        MemoryStore.clear();
        long org = Seed.id(Seed.save("bos_org", "number", "O1"));
        long granted = Seed.id(Seed.save("bos_org", "number", "O2"));
        RequestContext.get().setUserId("5");
        // With no perm_grant rows the permitted-org list is null, and the checks below treat that
        // as no restriction: checkPermission passes even for org 7, which was never saved.
        assertNull(PermissionHelper.getUserPermOrgs(5L, "cad_costtype", "47150e89000000ac"));
        assertTrue(PermissionHelper.checkPermission(5L, 7L, "cad_costtype", "47150e89000000ac"));
        // An empty user id behaves as the context user 5, as the grant added later for user 5
        // turns this same call false.
        assertTrue(PermissionHelper.checkPermission("", org, "cad_costtype", "47150e89000000ac"));
        assertTrue(PermissionHelper.checkOrgPermission(5L, org, "cad_costtype", "47150e89000000ac"));
        // checkOrgPermission still rejects org 7 with no grants, since it is not a saved bos_org
        // record.
        assertFalse(PermissionHelper.checkOrgPermission(5L, 7L, "cad_costtype", "47150e89000000ac"));

        // One grant for user 5 on cad_costtype narrows the permitted orgs from every saved org to
        // O2 alone, so O1 is now refused.
        Seed.save("perm_grant", "user", 5L, "org", granted, "entitynum", "cad_costtype");
        assertEquals(Collections.singletonList(granted),
                PermissionHelper.getUserPermOrgs(5L, "cad_costtype", "47150e89000000ac"));
        assertFalse(PermissionHelper.checkPermission("", org, "cad_costtype", "47150e89000000ac"));
        assertFalse(PermissionHelper.checkOrgPermission(5L, org, "cad_costtype", "47150e89000000ac"));
        assertTrue(PermissionHelper.checkOrgPermission(5L, granted, "cad_costtype", "47150e89000000ac"));

        assertFalse(PermissionHelper.isLock("9001", "modify", "cad_costtype"));
        // Takes the modify lock on record 9001 as the context user; it is released at the end so
        // that the lock does not outlive the test.
        MutexHelper.require("cad_costtype", 9001L, "modify", true, new StringBuilder());
        assertTrue(PermissionHelper.isLock("9001", "modify", "cad_costtype"));
        assertEquals("5", PermissionHelper.getLockInfo("9001", "modify", "cad_costtype").get("userid"));
        // An empty record id gives null lock info rather than an empty map.
        assertNull(PermissionHelper.getLockInfo("", "modify", "cad_costtype"));
        MutexHelper.release("cad_costtype", "modify", "9001");
    }
}
