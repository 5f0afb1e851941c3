/*
 * Saves one purchase price record under a request context with user 7 and org 8, force-deletes it
 * by primary key while standard output is captured, and checks that the record is gone and that a
 * log line was printed.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class ForceDelHelperTest {

    /** The records are deleted and an operation log naming the user, org, app and entity is written. */
    @Test
    public void deletesAndWritesOperationLog() {
        MemoryStore.clear();
        RequestContext ctx = new RequestContext();
        ctx.setUserId("7");
        ctx.setOrgId(8L);
        // The context is thread-bound and supplies the user and org that the log line is expected
        // to name.
        RequestContext.set(ctx);
        DynamicObject gone = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
        SaveServiceHelper.save(new DynamicObject[]{gone});

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer with auto-flush so the printed log can be
        // searched afterwards.
        System.setOut(new PrintStream(log, true));
        try {
            ForceDelHelper.forceDel(EntityMetadataCache.getDataEntityType("cad_purprices"),
                    new Object[]{gone.getPkValue()}, "sca");
        } finally {
            // Restoring output and clearing the context in finally keeps both from leaking into
            // later tests even if the delete throws.
            System.setOut(out);
            RequestContext.set(null);
        }

        assertNull(BusinessDataServiceHelper.loadSingle(gone.getPkValue(), "cad_purprices"));
        // The expected text joins the user id, the org id, the app number passed in and the entity
        // name.
        assertTrue(log.toString().contains("user 7 org 8 sca/cad_purprices 强制删除"));
    }
}
