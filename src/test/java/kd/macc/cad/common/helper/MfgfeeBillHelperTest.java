/*
 * Checks MfgfeeBillHelper.importMfgFeeBillBySys, which turns general ledger voucher entries on a
 * fee account into manufacturing fee bills according to an import scheme. setUp seeds the org, a
 * cost account with a currency policy, a period, a cost center and a fee account, and puts a user
 * on the request context that tearDown clears. scheme adds the scheme and a two-entry voucher. The
 * sca run merges entries into one bill and skips entries already imported, while the aca run makes
 * one bill per entry.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.output.ExecuteResult;

public class MfgfeeBillHelperTest {

    /**
     * Ids of the rows seeded in setUp, shared by scheme and the tests.
     */
    private long org;
    private long account;
    private long period;
    private long costCenter;
    private long feeAccount;

    @Before
    @SuppressWarnings("deprecation")
    public void setUp() {
        MemoryStore.clear();
        // The user is set on the request context for the run; tearDown sets the context back to
        // null so it does not carry into other tests.
        RequestContext.get().setUserId("7");
        org = save("bos_org", "number", "O1").getLong("id");
        long currency = save("bd_currency", "number", "CNY").getLong("id");
        account = save("cal_bd_costaccount", "calpolicy", save("cal_policy", "currency", currency)).getLong("id");
        period = save("bd_period", "enddate", new Date(125, 0, 31)).getLong("id");
        costCenter = save("bos_costcenter", "accountorg", org, "enable", true).getLong("id");
        // The fee account that both the scheme and every voucher entry point to.
        feeAccount = save("bd_accountview", "number", "5101", "dc", "1").getLong("id");
    }

    @After
    public void tearDown() {
        RequestContext.set(null);
    }

    /** A scheme on feeAccount and a voucher of two entries; with dimExpenseItem the scheme matches the dimensions. */
    private void scheme(String appNum, String amount, Long dimExpenseItem) {
        // appNum picks the sca or aca bill, and amount names the voucher field read as the fee.
        DynamicObject sch = BusinessDataServiceHelper.newDynamicObject("sca_mfgfeeimpsch");
        sch.set("org", org);
        sch.set("costaccount", account);
        sch.set("billstatus", "C");
        sch.set("appnum", appNum);
        sch.set("accountview", feeAccount);
        DynamicObject row = sch.getDynamicObjectCollection("entryentity").addNew();
        // Type "1" takes the scheme row's own cost center. Type "2", with expense item type "2",
        // takes the values from the entries' dimensions, as the last test checks.
        row.set("costcentertype", dimExpenseItem == null ? "1" : "2");
        if (dimExpenseItem != null) {
            row.set("expenseitemtype", "2");
        }
        row.set("costcenter", costCenter);
        row.set("expenseitem", save("er_expenseitemedit", "number", "E1"));
        row.set("amount", amount);
        // bizdate names the voucher field, bookeddate, that dates the fee.
        row.set("bizdate", "bookeddate");
        SaveServiceHelper.save(new DynamicObject[]{sch});

        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("org", org);
        voucher.set("billno", "V1");
        voucher.set("billstatus", "C");
        voucher.set("period", period);
        voucher.set("sourcesys", save("bos_devportal_bizapp", "number", "gl"));
        voucher.set("bookeddate", new Date(125, 0, 20));
        // The debits are 100 and 40, and the credits are a quarter of each: 25 and 10 by integer
        // division.
        for (int amount2 : new int[]{100, 40}) {
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
            entry.set("account", feeAccount);
            entry.set("debitlocal", BigDecimal.valueOf(amount2));
            entry.set("creditlocal", BigDecimal.valueOf(amount2 / 4));
            if (dimExpenseItem != null) {
                // The dimension value is JSON mapping flexfield f1 to the cost center id and f2 to
                // the expense item id.
                entry.set("assgrp", save("bd_assgrp", "value", "{\"f1\":" + costCenter + ",\"f2\":" + dimExpenseItem + "}"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        // These account types tie flexfields f1 and f2 to their entities, so the dimension values
        // are read as a cost center and an expense item.
        save("bd_asstacttype", "flexfield", "f1", "valuesource", save("bos_entityobject", "number", "bos_costcenter"));
        save("bd_asstacttype", "flexfield", "f2", "valuesource", save("bos_entityobject", "number", "er_expenseitemedit"));
    }

    private ExecuteResult importAca() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("appnum", "aca");
        // The aca run finds the period through the cost account's id used as a string key.
        paramMap.put(String.valueOf(account), period);
        return MfgfeeBillHelper.importMfgFeeBillBySys(org, Collections.singleton(account),
                Collections.singletonList(costCenter), paramMap);
    }

    /** For sca the vouchers' entries merge into one bill, numbered, saved, submitted and audited. */
    @Test
    public void scaVouchersBecomeOneAuditedBill() {
        scheme("sca", "debitlocal", null);
        // The system parameter sets bill type SYS for sca, and the control entity gives the
        // account's current period, which the bill takes.
        save("cad_sysparam", "accountorg", org, "mfgfeebilltype", "SYS", "appnum", "sca", "costcenter", costCenter);
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        ctrl.set("org", org);
        DynamicObject entry = ctrl.getDynamicObjectCollection("entry").addNew();
        entry.set("costaccount", account);
        entry.set("currentperiod", period);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
        // an entry id inside another still counts as a merged entry of its own
        DynamicObject voucher = MemoryStore.list("gl_voucher").get(0);
        // The ids 112 and 12, where "12" occurs inside "112", must each count as an imported entry
        // of its own.
        voucher.getDynamicObjectCollection("entries").get(0).set("id", 112L);
        voucher.getDynamicObjectCollection("entries").get(1).set("id", 12L);
        SaveServiceHelper.save(new DynamicObject[]{voucher});

        // sca passes its app number as the third argument and no parameter map.
        ExecuteResult result = MfgfeeBillHelper.importMfgFeeBillBySys(org, Collections.singleton(account), "sca", null);
        assertEquals(1, result.getSuccessQty());
        List<DynamicObject> bills = MemoryStore.list("sca_mfgfeebill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals("C", bill.getString("billstatus"));
        // 140 is the sum of the two debits, 100 plus 40, on the single bill.
        assertEquals(0, new BigDecimal("140").compareTo(bill.getBigDecimal("totalamount")));
        assertEquals(period, bill.getLong("period"));
        // The bill entry's voucherentry holds both voucher entry ids joined by "@".
        assertEquals(2, bill.getDynamicObjectCollection("mfgfeebillentry").get(0).getString("voucherentry").split("@").length);
        // The modifier is expected to be 0 even though a user id is set.
        assertEquals(0L, bill.getLong("modifier"));
        // a second run finds every voucher entry imported
        assertEquals(0, MfgfeeBillHelper.importMfgFeeBillBySys(org, Collections.singleton(account), "sca", null)
                .getSuccessQty());
    }

    /** aca keeps one bill a voucher entry; a credit amount on a debit account lowers the fee. */
    @Test
    public void acaCreditAmountsAreNegativeAndBillsReloaded() {
        scheme("aca", "creditlocal", null);
        // Each voucher entry gives its own bill, so there are two.
        assertEquals(2, importAca().getSuccessQty());
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject bill : MemoryStore.list("aca_mfgfeebill")) {
            assertEquals("C", bill.getString("billstatus"));
            assertEquals(0L, bill.getLong("modifier"));
            assertEquals(costCenter, bill.getDynamicObjectCollection("mfgfeebillentry").get(0).getLong("benefcostcenter"));
            total = total.add(bill.getBigDecimal("totalamount"));
        }
        // The credits 25 and 10 become negative fees on the debit-side account, totalling -35.
        assertEquals(0, new BigDecimal("-35").compareTo(total));
    }

    /** Cost center and expense item come from the voucher's dimension values, which hold (64-bit) ids. */
    @Test
    public void dimensionValuesGiveCostCenterAndExpenseItem() {
        long item = save("er_expenseitemedit", "number", "E2").getLong("id");
        // The expense item E2 in the dimensions differs from E1 on the scheme row, so the bill's
        // expense item shows which source was used.
        scheme("aca", "debitlocal", item);
        assertEquals(2, importAca().getSuccessQty());
        for (DynamicObject bill : MemoryStore.list("aca_mfgfeebill")) {
            // Both bills take the cost center and expense item ids held in the JSON values.
            assertEquals(costCenter, bill.getLong("costcenter"));
            assertEquals(item, bill.getLong("expenseitem"));
        }
    }
}
