/*
 * Checks PriceHelper's handling of price bills (cad_purprices) by cost type. A cost type of type 1
 * plays the simulated one, and type 0 plays the other. The assertions cover the list date columns
 * being filled or hidden, form field visibility and the effect date, the updatestandcost check
 * with its tips, the expdate filter, the route entity by cost type, and the production orgs found
 * for a cost type or an org.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModelStub;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormViewStub;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.PriceRuleConstants;

@SuppressWarnings("deprecation")
public class PriceHelperTest {

    /**
     * Wraps each object's primary key in a selected row whose row key is its position, counting
     * from 0.
     */
    private static ListSelectedRowCollection rows(DynamicObject... objs) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject obj : objs) {
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
            row.setRowKey(rows.size());
            rows.add(row);
        }
        return rows;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Price date columns by cost type, the operation check, the expdate filter, routes and orgs. */
    @Test
    public void priceBillsByCostType() {
        String sim = save("cad_costtype", "type", "1").getPkValue().toString();
        String acc = save("cad_costtype", "type", "0").getPkValue().toString();
        // manual is audited (C) with the manual rule for 2025; draft (A) starts 2025-03-15; the
        // third bill is audited with no rule and starts in April.
        DynamicObject manual = save("cad_purprices", "billstatus", "C", "pricerule", PriceRuleConstants.PUR_MANUALLY_ID,
                "effectdate", new Date(125, 0, 1), "expdate", new Date(125, 11, 31));
        DynamicObject draft = save("cad_purprices", "billstatus", "A", "pricerule", PriceRuleConstants.PUR_MANUALLY_ID,
                "effectdate", new Date(125, 2, 15), "expdate", new Date(199, 11, 31));
        save("cad_purprices", "billstatus", "C", "effectdate", new Date(125, 3, 1), "expdate", new Date(199, 11, 31));

        BillList list = new BillList("billlistap");
        list.getCurrentListAllRowCollection().addAll(rows(manual, draft));
        // For the simulated type the list's date cells are filled from the bills as yyyy-MM-dd
        // text, with row 0 from manual and row 1 from draft.
        PriceHelper.updateDate(list, sim, "cad_purprices");
        assertEquals("2025-03-15", list.getCellFieldValue("priceeffectdate", 1));
        assertEquals("2025-12-31", list.getCellFieldValue("priceexpdate", 0));
        List<IListColumn> columns = new ArrayList<>();
        for (String key : new String[]{"number", "effectdate", "expdate", "priceeffectdate", "priceexpdate"}) {
            columns.add(new ListColumn(key));
        }
        // For the non-simulated type the two price date columns are removed and the other three
        // keep their order.
        PriceHelper.hideDate(acc, new BeforeCreateListColumnsArgs(columns));
        List<String> shown = new ArrayList<>();
        columns.forEach(c -> shown.add(c.getListFieldKey()));
        assertEquals(Arrays.asList("number", "effectdate", "expdate"), shown);

        FormViewStub view = new FormViewStub("cad_purprices", new DataModelStub(manual, null));
        view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        // Under the simulated type in edit status, effectdate is hidden and priceexpdate is shown.
        PriceHelper.setVisibleField(Long.parseLong(sim), view);
        assertFalse(view.getVisible("effectdate"));
        assertTrue(view.getVisible("priceexpdate"));
        // priceeffectdate is filled from the bill's effectdate, 2025-01-01.
        PriceHelper.effectDateEnable(view, view.getModel(), "cad_purprices");
        assertEquals(new Date(125, 0, 1), view.getModel().getValue("priceeffectdate"));

        // Passes only for the audited manual bill under the simulated type. Adding the draft bill,
        // using the non-simulated type, or passing no cost type each fails and leaves one tip, in
        // the order of the list below.
        assertTrue(PriceHelper.checkOperation(new BeforeDoOperationEventArgs(rows(manual)), view, "cad_purprices",
                sim, "updatestandcost"));
        assertFalse(PriceHelper.checkOperation(new BeforeDoOperationEventArgs(rows(manual, draft)), view,
                "cad_purprices", sim, "updatestandcost"));
        assertFalse(PriceHelper.checkOperation(new BeforeDoOperationEventArgs(rows(manual)), view, "cad_purprices",
                acc, "updatestandcost"));
        assertFalse(PriceHelper.checkOperation(null, view, "cad_purprices", null, "updatestandcost"));
        assertEquals(Arrays.asList("修改失败：当取价规则为手工指定且已审核，才允许修改标准成本。", "当前操作仅支持模拟成本类型。",
                "未获取到成本类型。"),
                view.getTipNotifications());

        // The second filter keeps expdate within March 2025, which no seeded bill falls into, yet
        // after filterExpDate two of the three bills match, so the helper alters the expdate
        // conditions in the list it is given.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("billstatus", "!=", "X"),
                new QFilter("expdate", ">=", new Date(125, 2, 1)).and("expdate", "<=", new Date(125, 2, 31))));
        PriceHelper.filterExpDate(filters);
        assertEquals(2, QueryServiceHelper.query("cad_purprices", "id", filters.toArray(new QFilter[0])).size());

        // The rule saved with cost type 0 is the one that a cost type without a rule of its own
        // falls back to.
        save("cad_routerulesetting", "costtype", 0L, "srcroute", "pdm_route", "enable", true);
        save("cad_routerulesetting", "costtype", Long.parseLong(sim), "srcroute", "mpdm_route", "enable", true);
        assertEquals("mpdm_route", PriceHelper.getPriceRouteEntity(Long.parseLong(sim)));
        assertEquals("pdm_route", PriceHelper.getPriceRouteEntity(Long.parseLong(acc)));

        long calOrg = MemoryStore.nextId();
        long storage = MemoryStore.nextId();
        long factory = MemoryStore.nextId();
        // An sca cost type whose entry links acc with attribute 0; acc's cost type org record ties
        // it to calOrg and to the storage org.
        DynamicObject scaType = BusinessDataServiceHelper.newDynamicObject("cad_costtype");
        DynamicObject entry = scaType.getDynamicObjectCollection("costtypeentry").addNew();
        entry.set("costtypeattr", "0");
        entry.set("costtype", Long.parseLong(acc));
        SaveServiceHelper.save(new DynamicObject[]{scaType});
        save("cal_bd_costtypeorg", "costtype", Long.parseLong(acc), "calorg", calOrg, "storageorgunit", storage,
                "bizstatus", "1", "effectdate", new Date(100, 0, 1), "invaliddate", new Date(199, 0, 1));
        save("bos_org_orgrelation", "fromorg", calOrg, "fromviewtype", "10", "toorg", factory, "toviewtype", "04",
                "number", "Accounting_TO_Production_S");
        // While the storage org has no org structure record, the factory reached through the
        // relation from calOrg is returned.
        assertEquals(Collections.singletonList(factory), PriceHelper.getProdOrg(0L, scaType.getLong("id"), "sca"));
        // Once the storage org has a structure record in view 04, the same view type as the
        // relation's target, the storage org itself is returned instead.
        save("bos_org_structure", "org", storage, "view", "04", "parent", 0L);
        assertEquals(Collections.singletonList(storage), PriceHelper.getProdOrg(0L, scaType.getLong("id"), "sca"));
        // For aca the org is passed in directly and the relation gives the factory.
        assertEquals(Collections.singletonList(factory), PriceHelper.getProdOrg(calOrg, 0L, "aca"));
    }
}
