/*
 * Tests report helpers on stored calc results. The org's control record gives the account's
 * current period, and the account's calc policy gives its currency. A report filter built from
 * FilterInfo is checked for must-input fields. It is then turned into a query filter that must
 * select exactly one of three results sharing org, account and period.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;

public class CalcRptHelperTest {

    private static DynamicObject newObj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Saves a sca_calcresult whose single entry has caltype 5 and points at the same cost object,
     * and returns its id. Only bizstatus and the cost object tell results apart here.
     */
    private static long result(long org, long account, long period, DynamicObject costObject, String bizstatus) {
        DynamicObject result = newObj("sca_calcresult");
        result.set("org", org);
        result.set("costaccount", account);
        result.set("period", period);
        result.set("costobject", costObject);
        result.set("bizstatus", bizstatus);
        DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
        entry.set("caltype", "5");
        entry.set("obj", costObject);
        return save(result).getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Current period, currency, must-input check and the report filter on stored results. */
    @Test
    public void periodCurrencyAndReportFilter() {
        // Org, currency and period are bare ids; only the policy, account, control and material
        // records are saved.
        long org = MemoryStore.nextId();
        long currency = MemoryStore.nextId();
        DynamicObject policy = newObj("cal_bd_calpolicy");
        policy.set("currency", currency);
        DynamicObject account = newObj("cal_bd_costaccount");
        account.set("calpolicy", save(policy));
        long accountId = save(account).getLong("id");
        long period = MemoryStore.nextId();
        DynamicObject ctrl = newObj("cal_sysctrlentity");
        ctrl.set("org", org);
        DynamicObject ctrlEntry = ctrl.getDynamicObjectCollection("entry").addNew();
        ctrlEntry.set("costaccount", accountId);
        ctrlEntry.set("currentperiod", period);
        save(ctrl);

        assertEquals(Long.valueOf(period), CalcRptHelper.getCurrPeriod(org, accountId));
        // getCurrency takes the account object and reaches the currency through its calpolicy.
        assertEquals(Long.valueOf(currency), CalcRptHelper.getCurrency(account));

        DynamicObject mat = save(newObj("bd_material"));
        DynamicObject costObject = newObj("cad_costobject");
        costObject.set("material", mat);
        save(costObject);
        DynamicObject otherObject = save(newObj("cad_costobject"));
        // Of the three results, the wanted one has the material's cost object and status A. The
        // second has a cost object without a material, and the third has status B.
        long wanted = result(org, accountId, period, costObject, "A");
        result(org, accountId, period, otherObject, "A");
        result(org, accountId, period, costObject, "B");

        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", org);
        // costaccount is added as the account object, while org and period are added as ids.
        filter.addFilterItem("costaccount", account);
        filter.addFilterItem("fperiod", period);
        // The material filter takes a collection of material objects.
        DynamicObjectCollection mats = new DynamicObjectCollection();
        mats.add(mat);
        filter.addFilterItem("fmaterial", mats);
        filter.addFilterItem("fbizstatus", "A");
        // fcostcenter is set to null, and the must-input check on it is expected to fail while org
        // and fperiod pass.
        filter.addFilterItem("fcostcenter", null);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        assertTrue(CalcRptHelper.verifyMustInput(param, Arrays.asList("org", "fperiod")));
        assertFalse(CalcRptHelper.verifyMustInput(param, Collections.singletonList("fcostcenter")));

        Set<Long> found = new HashSet<>();
        // The helper's filter is run against sca_calcresult, and only the wanted id may come back.
        for (DynamicObject row : QueryServiceHelper.query("sca_calcresult", "id", CalcRptHelper.getQFilter(param, true).toArray())) {
            found.add(row.getLong("id"));
        }
        assertEquals(Collections.singleton(wanted), found);
    }
}
