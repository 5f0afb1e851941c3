/*
 * Runs audit and delete operations on sca_mfgfeebill in the in-memory store and checks
 * OperationResultHelper.errorMsgHandle. It joins the message of each failed object with no
 * separator and returns "" when the operation succeeds.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class OperationResultHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The messages of every failed object, joined; empty when the operation succeeds. */
    @Test
    public void joinsErrorsOfFailedAudit() {
        DynamicObject audited = BusinessDataServiceHelper.newDynamicObject("sca_mfgfeebill");
        audited.set("billstatus", "C");
        DynamicObject submitted = BusinessDataServiceHelper.newDynamicObject("sca_mfgfeebill");
        submitted.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{audited, submitted});
        // 0L is never stored, so it produces the "does not exist" message.
        Object[] ids = {audited.getPkValue(), submitted.getPkValue(), 0L};

        // The bill in status C fails, the one in B is audited and adds no message, and the two
        // messages are joined with nothing between them.
        assertEquals("Data " + ids[0] + " is in status C, audit needs B.Data 0 of sca_mfgfeebill does not exist.",
                OperationResultHelper.errorMsgHandle(OperationServiceHelper.executeOperate("audit", "sca_mfgfeebill",
                        ids, null)));
        // Deleting the status C bill succeeds, so the result is an empty string, not null.
        assertEquals("", OperationResultHelper.errorMsgHandle(
                OperationServiceHelper.executeOperate("delete", "sca_mfgfeebill", new Object[]{ids[0]}, null)));
    }
}
