/*
 * Checks the fee-bill import from a general-ledger scheme end to end against the in-memory store.
 * The test seeds the basic data, an import scheme and a posted voucher, then calls
 * MfgfeeBillImportHelper.importMfgFeeBillBySys three times. The first call uses operation "check"
 * and only builds bills. The second imports them under a progress key, and the third shows that a
 * SYS bill taken from a payable survives a later run. The id fields are assigned inside the test
 * and read by params(), so params() gives useful keys only after the test has set them.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.output.ExecuteResult;

public class MfgfeeBillImportHelperTest {

    /**
     * Shared between the test body and params(); setUp only clears the store, so these stay 0
     * until the test assigns them.
     */
    private long org;
    private long account;
    private long period;
    private long costCenter;

    @Before
    public void setUp() {
        // Drops the bills, reports and ids left by other tests, so the size checks below count
        // only this test's data.
        MemoryStore.clear();
    }

    /**
     * Each call builds a fresh map, because the check run writes "checkResult" into its map and
     * that entry must not reach the import runs.
     */
    private Map<String, Object> params() {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("appnum", "sca");
        // The period to import is given per cost account, keyed by the account id as text; with
        // the fields still unset this would map "0" to 0.
        paramMap.put(String.valueOf(account), period);
        return paramMap;
    }

    /** A GL scheme's vouchers become one merged fee bill, first checked, then imported. */
    @Test
    @SuppressWarnings({"unchecked", "deprecation"})
    public void glSchemeIsCheckedThenImportedWithReportAndProgress() {
        org = save("bos_org", "number", "O1").getLong("id");
        long currency = save("bd_currency", "amtprecision", 2).getLong("id");
        account = save("cal_bd_costaccount", "calpolicy", save("cal_policy", "currency", currency)).getLong("id");
        // The deprecated constructor counts years from 1900 and months from 0, so this period runs
        // from day 1 to day 31 of the first month; the voucher's booked day 20 falls inside it.
        period = save("bd_period", "begindate", new Date(125, 0, 1), "enddate", new Date(125, 0, 31)).getLong("id");
        costCenter = save("bos_costcenter", "number", "CC1").getLong("id");
        DynamicObject gl = save("bos_devportal_bizapp", "number", "gl", "deploystatus", "2");
        DynamicObject booksType = save("bd_accountbookstype", "accounttype", "1");
        DynamicObject book = save("gl_accountbook", "org", org, "bookstype", booksType, "basecurrency", currency);
        DynamicObject expense = save("er_expenseitemedit", "number", "E1");
        // The id exists only after the first save, so masterid is set afterwards and saved again;
        // the assertion on expenseitem later compares with this id.
        expense.set("masterid", expense.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{expense});
        long feeAccount = save("bd_accountview", "number", "5101", "dc", "1").getLong("id");
        long otherAccount = save("bd_accountview", "number", "6601", "dc", "1").getLong("id");

        // Scheme in status "C" for app sca, sourcing gl_voucher from the GL app and account book
        // above; one entry maps the fixed cost center and expense item and takes its amount from
        // debitlocal.
        DynamicObject sch = BusinessDataServiceHelper.newDynamicObject("sca_mfgfeeimpsch");
        sch.set("billno", "SCH1");
        sch.set("org", org);
        sch.set("costaccount", account);
        sch.set("billstatus", "C");
        sch.set("appnum", "sca");
        sch.set("srcbizsys", gl);
        sch.set("accountbook", book);
        sch.set("srcbill", "gl_voucher");
        // Only feeAccount is listed, so the voucher's otherAccount entry of 70 stays out and the
        // merged amount is 100 + 50 = 150.
        sch.getDynamicObjectCollection("accountviews").addNew().set("fbasedataid", feeAccount);
        DynamicObject schRow = sch.getDynamicObjectCollection("entryentity").addNew();
        schRow.set("costcentertype", "1");
        schRow.set("costcenter", costCenter);
        schRow.set("expenseitemtype", "1");
        schRow.set("expenseitem", expense);
        schRow.set("amount", "debitlocal");
        SaveServiceHelper.save(new DynamicObject[]{sch});

        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("org", org);
        voucher.set("billno", "V1");
        voucher.set("ispost", true);
        voucher.set("period", period);
        voucher.set("sourcesys", gl);
        voucher.set("booktype", booksType);
        voucher.set("bookeddate", new Date(125, 0, 20));
        // the second entry's id lies inside the first one's
        long[][] entries = {{feeAccount, 100, 112}, {feeAccount, 50, 12}, {otherAccount, 70, 13}};
        // Each triple is account id, local debit amount and the entry id that is set explicitly.
        for (long[] e : entries) {
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
            entry.set("id", e[2]);
            entry.set("account", e[0]);
            entry.set("debitlocal", BigDecimal.valueOf(e[1]));
            entry.set("creditlocal", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        // a bill the collection configuration made earlier: counted by the mfgFeeService route
        save("cad_costcollectconfig", "org", org, "costbill", "cad_mfgfeebill");
        // Bill with source type CONFIG, which is not SYS, so the query for SYS bills later never
        // returns it.
        save("cad_mfgfeebill", "org", org, "costaccount", account, "costcenter", costCenter, "period", period,
                "appnum", "sca", "sourcetype", "CONFIG");

        Set<Long> accounts = Collections.singleton(account);
        List<Object> costCenters = Collections.singletonList(costCenter);
        Map<String, Object> check = params();
        check.put("operation", "check");
        // No progress key on the check run; the built bills come back through the caller's map,
        // not through the store.
        ExecuteResult checked = MfgfeeBillImportHelper.importMfgFeeBillBySys(org, accounts, costCenters, check, null);
        List<DynamicObject> checkBills = (List<DynamicObject>) check.get("checkResult");
        assertEquals(1, checkBills.size());
        // compareTo rather than equals, because BigDecimal equals would also compare scale.
        assertEquals(0, new BigDecimal("150").compareTo(checkBills.get(0).getBigDecimal("totalamount")));
        // Still only the CONFIG bill, so the check run saved no bill.
        assertEquals(1, MemoryStore.list("cad_mfgfeebill").size());
        DynamicObject report = BusinessDataServiceHelper.loadSingle(checked.getReportId(), "cad_mfgfee_report");
        // The run also writes a cad_mfgfee_report whose config entry carries the period passed in
        // params().
        assertTrue(report.getDynamicObjectCollection("stepentry").size() > 3);
        assertEquals(period, report.getDynamicObjectCollection("configentry").get(0).getLong("period"));

        // The progress parameter is registered under the key before the import run that reports
        // against that key.
        ProgressHelper.setProgressParam("mfgfee-1", new ProgressParamDto());
        ExecuteResult imported = MfgfeeBillImportHelper.importMfgFeeBillBySys(org, accounts, costCenters, params(),
                "mfgfee-1");
        // Two counted although only one SYS bill is created; the second is the CONFIG bill seeded
        // above.
        assertEquals(2, imported.getSuccessQty());
        assertEquals(100, MfgfeeBillImportHelper.getProgress("mfgfee-1"));
        assertEquals(100, BusinessDataServiceHelper.loadSingle(imported.getReportId(), "cad_mfgfee_report").getInt("progress"));
        // Only SYS-sourced bills, so the seeded CONFIG bill is not counted here.
        DynamicObjectCollection saved = QueryServiceHelper.query("cad_mfgfeebill",
                "billno,totalamount,costcenter,expenseitem,voucherentry,allocmold",
                new QFilter("sourcetype", "=", "SYS").toArray());
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getString("billno").length() > 0);
        assertEquals(0, new BigDecimal("150").compareTo(saved.get(0).getBigDecimal("totalamount")));
        assertEquals(costCenter, saved.get(0).getLong("costcenter"));
        assertEquals(expense.getLong("id"), saved.get(0).getLong("expenseitem"));
        // voucherentry joins the two merged entry ids with "@"; ids 112 and 12 must stay two
        // separate parts.
        assertEquals(2, saved.get(0).getString("voucherentry").split("@").length);
        assertEquals("A", saved.get(0).getString("allocmold"));

        // a bill from a payable: its entry id is no voucher entry, and a later run keeps it
        DynamicObject apBill = save("cad_mfgfeebill", "org", org, "costaccount", account, "costcenter", costCenter,
                "period", period, "appnum", "sca", "sourcetype", "SYS", "srcbilltype", "AP_BUS", "voucherentry", "777");
        // Third run without progress key; the payable-sourced bill with voucherentry "777" must
        // still exist afterwards.
        MfgfeeBillImportHelper.importMfgFeeBillBySys(org, accounts, costCenters, params(), null);
        assertEquals(1, QueryServiceHelper.query("cad_mfgfeebill", "id",
                new QFilter("id", "=", apBill.getLong("id")).toArray()).size());
    }
}
