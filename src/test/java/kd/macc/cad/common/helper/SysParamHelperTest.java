/*
 * Checks SysParamHelper's readers of import settings: the default bizdate window, a bill type's
 * parameter record, an org's configured bill ranges and the cost-center filter for manual fee
 * bills. Each test clears MemoryStore and saves its setting records. It then queries the same
 * store with the filter the helper returns, or compares the value it reads.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class SysParamHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static Date monthDay(int months, int day, int hour, int minute) {
        // `months` shifts the current month, and a negative `day` means that month's last day;
        // seconds and milliseconds are zeroed. For example, monthDay(-1, -1, 23, 30) is 23:30 on
        // the last day of the previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, months);
        calendar.set(Calendar.DAY_OF_MONTH, day < 0 ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Without a configured scope or cost account, bills of the whole current month are imported. */
    @Test
    public void importTimeScopeDefaultsToTheCurrentMonth() {
        // The four times straddle both ends of the current month: shortly before it, its first
        // instant, 23:30 on its last day, and the first instant of the next month.
        Date[] bizDates = {monthDay(-1, -1, 23, 30), monthDay(0, 1, 0, 0), monthDay(0, -1, 23, 30), monthDay(1, 1, 0, 0)};
        List<DynamicObject> bills = new ArrayList<>();
        for (Date bizDate : bizDates) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
            bill.set("bizdate", bizDate);
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));

        // No cad_sysparam exists for org 9001, so the default window applies.
        QFilter scope = SysParamHelper.getImportTimeScope(9001L, "bizdate", "sca");

        List<Date> imported = new ArrayList<>();
        QueryServiceHelper.query("sca_matusecollect", "bizdate", new QFilter[]{scope}, "bizdate asc")
                .forEach(row -> imported.add(row.getDate("bizdate")));
        // Only the two times inside the month pass, so the start is inclusive and the next month's
        // first instant is excluded.
        assertEquals(2, imported.size());
        assertEquals(bizDates[1], imported.get(0));
        assertEquals(bizDates[2], imported.get(1));
    }

    /** A bill type's parameter is the record of the bill's parameter form (its bos_formmeta billtypepara) for it. */
    @Test
    public void billTypeParameterIsTheParameterFormRecordOfTheBillType() {
        // The bos_formmeta row maps the bill form to its parameter entity, sca_matusecollectpara.
        save("bos_formmeta", "number", "sca_matusecollect", "billtypepara", "sca_matusecollectpara");
        long billType = save("bos_billtype", "billformid", "sca_matusecollect").getLong("id");
        // A second bill type of the same form gets its own parameter record, so the lookup must
        // pick the row of the requested billType.
        save("sca_matusecollectpara", "billtype", save("bos_billtype", "billformid", "sca_matusecollect"));
        DynamicObject param = save("sca_matusecollectpara", "billtype", billType);

        assertEquals(param.getPkValue(), SysParamHelper.getBillTypeParameter("sca_matusecollect", billType).getPkValue());
    }

    /** The bill ranges of the org's settings; a setting saved without ranges adds none. */
    @Test
    public void importBillRangesOfSettings() {
        long org = MemoryStore.nextId();
        // Ranges are stored as one comma-separated string and come back split, in order. The
        // second setting has no matcollectrange and adds nothing.
        save("cad_sysparam", "accountorg", org, "costcenter", MemoryStore.nextId(), "appnum", "sca",
                "matcollectrange", "PRO_GET,GET_OUTSTORAGE");
        save("cad_sysparam", "accountorg", org, "costcenter", MemoryStore.nextId(), "appnum", "sca");
        assertEquals(Arrays.asList("PRO_GET", "GET_OUTSTORAGE"),
                SysParamHelper.getSysImportBillRanges(org, "sca_matusecollect", "sca"));
    }

    /** Under a global non-manual setting, a cost center set to manual in another product is not allowed. */
    @Test
    public void manualCostCentersOfAnotherProductAreNotAllowed() {
        long org = MemoryStore.nextId();
        long costCenter = save("bos_costcenter", "accountorg", org).getLong("id");
        // The sca row with costcenter 0 is the org-wide, non-manual (EXCEL) setting. The aca row
        // sets the one cost center to MANUAL.
        save("cad_sysparam", "accountorg", org, "costcenter", 0L, "appnum", "sca", "mfgfeebilltype", "EXCEL");
        save("cad_sysparam", "accountorg", org, "costcenter", costCenter, "appnum", "aca", "mfgfeebilltype", "MANUAL");

        QFilter allowed = SysParamHelper.getManualSysParamCostCenterQF(org, "mfgfeebilltype", "sca");

        // The filter matches no cost center, because another product's MANUAL setting does not
        // count for sca.
        assertEquals(0, QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{allowed}).size());
    }
}
