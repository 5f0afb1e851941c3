/*
 * Checks CostChangeRecHelper writing cost change records in two cases: deleted material allocation
 * bills and wrapped bills. One cost object account (object 501, account 601, bizstatus "B") is
 * stored, with one record in status "B" and one in status "A" for source 901. Of three allocation
 * bills, only the one for pair 501/601 with matcollect 901 adds a record, and the status-"A"
 * record is removed. A wrapped usage bill then adds a record whose changecontext joins the bill's
 * fields with "@".
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class CostChangeRecHelperTest {

    /**
     * A fixed instant keeps the expected changecontext stable. The expectation is built from this
     * same Date's toString, so it matches in any time zone.
     */
    private static final Date BIZDATE = new Date(1736467200000L);

    /**
     * Allocation bill in org 11; its matcollect is the id that change records hold as sourcebill.
     */
    private static DynamicObject alloc(long costObject, long costAccount, long matcollect) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
        bill.set("org", 11L);
        bill.set("costobject", costObject);
        bill.set("costaccount", costAccount);
        bill.set("matcollect", matcollect);
        return save(bill);
    }

    /**
     * Change record for an sca_matalloc source bill with the given business status.
     */
    private static long changeRecord(long sourcebill, String bizstatus) {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
        rec.set("sourcebill", sourcebill);
        rec.set("businessbill", "sca_matalloc");
        rec.set("bizstatus", bizstatus);
        return save(rec).getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        RequestContext.get().setUserId("7");
    }

    @After
    public void tearDown() {
        RequestContext.set(null);
    }

    /** Deleted settled allocations and wrapped bills of effective cost object accounts get change records. */
    @Test
    public void changeRecordsForDeletedAllocationsAndWrappedBills() {
        DynamicObject objectAccount = BusinessDataServiceHelper.newDynamicObject("cad_costobjectaccount");
        objectAccount.set("costobject", 501L);
        objectAccount.set("costaccount", 601L);
        objectAccount.set("bizstatus", "B");
        save(objectAccount);
        long settled = changeRecord(901L, "B");
        long stale = changeRecord(901L, "A");
        long settledBill = alloc(501L, 601L, 901L).getLong("id");
        long unsettledBill = alloc(501L, 601L, 902L).getLong("id");
        // settledBill matches the account and a settled record. unsettledBill's matcollect 902 has
        // no record, and otherAccountBill's account 602 has no cost object account.
        long otherAccountBill = alloc(501L, 602L, 901L).getLong("id");

        // Only settledBill produces a new record.
        CostChangeRecHelper.writeCostChangeRecForAllocDel(new HashSet<>(Arrays.asList(settledBill, unsettledBill, otherAccountBill)));

        List<DynamicObject> recs = MemoryStore.list("sca_costchangerecord");
        assertEquals(2, recs.size());
        // Records are listed in save order: the settled record stays first and the new one follows
        // it.
        assertEquals(settled, recs.get(0).getLong("id"));
        DynamicObject added = recs.get(1);
        assertEquals(901L, added.getLong("sourcebill"));
        assertEquals(501L, added.getLong("costobject"));
        assertEquals(601L, added.getLong("costaccount"));
        // Org, cost object and account are copied from the allocation bill; the creator is the
        // context user "7".
        assertEquals(11L, added.getLong("org"));
        assertEquals("7", added.getString("creator"));
        assertEquals(null, MemoryStore.get("sca_costchangerecord", stale));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
        bill.set("billno", "U-1");
        bill.set("bizdate", BIZDATE);
        bill.set("costobject", 501L);
        bill.set("costaccount", 601L);
        bill.set("unit", 22L);
        bill.set("useqty", new BigDecimal("3"));
        CostChangeRecHelper.wrapRecs(Collections.singletonList(bill));

        recs = MemoryStore.list("sca_costchangerecord");
        assertEquals(3, recs.size());
        // The context reads billno, bizdate, a null field, unit 22 and useqty 3, each joined by
        // "@", and ends with "||".
        assertEquals("U-1@" + BIZDATE + "@null@22@3@||", recs.get(2).getString("changecontext"));
    }
}
