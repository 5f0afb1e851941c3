/*
 * Tests the difference rows that compare cost bills with the source bills they were collected
 * from. Before each test the store is cleared and reseeded with one accounting org, cost center,
 * calculation dimension, two materials and a unit, kept in static fields that the other helpers
 * read. config saves a collection config inside a plan on that dimension, sourceBill saves a
 * source bill booked in January 2025, and param builds a query parameter covering that month.
 * getLogarithmInfo is called once per target entity and yields one row per mismatch.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.LogarithmParam;

public class LogarithmHelperTest {

    /**
     * Ids shared by every helper; they are valid only after seedOrg has run in setUp.
     */
    static long org;
    static long costCenter;
    static long dimension;
    static long material;
    static long otherMaterial;
    static long unit;

    /**
     * Fields are given as name and value pairs; an odd count fails with an index error on the
     * missing value.
     */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static long material(String number) {
        DynamicObject mat = save("bd_material", "number", number);
        // The id exists only after the first save, so the master id is set to it and saved again,
        // which makes the material its own master.
        mat.set("masterid", mat.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{mat});
        return mat.getLong("id");
    }

    /** An accounting org with one cost center whose "RO" cost-object rule names a calculation dimension. */
    static void seedOrg() {
        MemoryStore.clear();
        org = save("bos_org", "number", "O1", "name", "Org 1").getLong("id");
        save("bos_org_structure", "org", org, "view", "10", "parent", 0L);
        costCenter = save("bos_costcenter", "number", "CC1").getLong("id");
        dimension = save("cad_costcalcdimension", "number", "D1").getLong("id");
        // The rule is enabled, has status C, covers cost center CC1 and business type RO, and
        // names the dimension that the plans below use.
        save("cad_costobjectrule", "accountorg", org, "enable", true, "status", "C", "costcenter", costCenter,
                "biztype", "RO", "costcalcdimension", dimension);
        material = material("M1");
        otherMaterial = material("M2");
        unit = save("bd_measureunits", "number", "PCS").getLong("id");
    }

    /** A collection config from the source bill to the target bill with its field mapping, in a plan of the org. */
    static void config(String appNum, String target, String source, String... costToSource) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cad_costcollectconfig");
        config.set("org", org);
        config.set("costbill", target);
        config.set("sourcebill", source);
        for (int i = 0; i < costToSource.length; i += 2) {
            DynamicObject row = config.getDynamicObjectCollection("fieldmapentity").addNew();
            row.set("costfield", costToSource[i]);
            row.set("sourcefield", costToSource[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_costconfigplan");
        plan.set("org", org);
        plan.set("appnum", appNum);
        plan.set("costbill", target);
        // The plan uses the seeded dimension, matching the cost object rule.
        plan.set("costcalcdimension", dimension);
        DynamicObject row = plan.getDynamicObjectCollection("configinfoentity").addNew();
        // Use status 1 makes the config active in the plan.
        row.set("usestatus", "1");
        row.set("costconfig", config.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    /** A source bill with one entry row per quantity, all of material M1, booked in the period. */
    @SuppressWarnings("deprecation")
    static DynamicObject sourceBill(String entity, String entryKey, String qtyField, int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", entity + "-1");
        bill.set("bizorg", org);
        bill.set("productionorg", org);
        // The deprecated constructor counts years from 1900 and months from 0, so this is 10
        // January 2025, inside param's range.
        bill.set("bookdate", new Date(125, 0, 10));
        // A form meta keyed by the entity name, and a bill type naming that form, give the bill
        // its bill type.
        save("bos_formmeta", "id", entity, "name", entity + " form");
        bill.set("billtype", save("bos_billtype", "billformid", entity));
        bill.set("invscheme", save("im_invscheme", "name", "Scheme"));
        for (int qty : qtys) {
            DynamicObject row = bill.getDynamicObjectCollection(entryKey).addNew();
            row.set("material", material);
            row.set("baseunit", unit);
            row.set(qtyField, BigDecimal.valueOf(qty));
            // Every row gets the seeded material, unit and cost center.
            row.set("costcenter", costCenter);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @SuppressWarnings("deprecation")
    static LogarithmParam param(String appNum) {
        LogarithmParam param = new LogarithmParam();
        param.setOrgId(org);
        param.setAppnum(appNum);
        param.setCostCenterIds(Collections.singletonList(costCenter));
        param.setBizorgIds(Collections.singletonList(org));
        // The range runs from 1 January to 1 February 2025.
        param.setStartDate(new Date(125, 0, 1));
        param.setEndDate(new Date(125, 1, 1));
        return param;
    }

    @Before
    public void setUp() {
        // Reseeding before each test keeps one test's saved bills out of the next.
        seedOrg();
    }

    /** Material use and completed output, each with one target row that differs from its source row. */
    @Test
    @SuppressWarnings("deprecation")
    public void differenceRowsPerTargetEntity() {
        // Material use maps entry fields, and the source material is read through its master id,
        // which material() set to the material's own id.
        config("sca", "sca_matusecollect", "im_mdc_mftproorder", "costcenter", "billentry.costcenter",
                "bookdate", "bookdate", "entryentity.material", "billentry.material.masterid",
                "entryentity.qty", "billentry.baseqty");
        // The issue bill has two rows with base quantities 10 and 5.
        DynamicObject issue = sourceBill("im_mdc_mftproorder", "billentry", "baseqty", 10, 5);
        DynamicObject matUse = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
        matUse.set("org", org);
        matUse.set("billno", "MU-1");
        matUse.set("sourcebillid", issue.getLong("id"));
        for (DynamicObject src : issue.getDynamicObjectCollection("billentry")) {
            DynamicObject row = matUse.getDynamicObjectCollection("entryentity").addNew();
            row.set("sourcebillentryid", src.getLong("id"));
            row.set("material", material);
            // The row with seq 1 gets 8 against its source's 10, and the other keeps 5, so exactly
            // one mismatch exists.
            row.set("qty", BigDecimal.valueOf(src.getInt("seq") == 1 ? 8 : 5));
        }
        SaveServiceHelper.save(new DynamicObject[]{matUse});

        // The completed output config maps header fields: material through the source row's master
        // id, plus unit, and base quantity as complete quantity.
        config("sca", "cad_factnedoutputbill", "im_mdc_mftmanuinbill", "costcenter", "billentry.costcenter",
                "bookdate", "bookdate", "material", "billentry.material.masterid", "baseunit", "billentry.baseunit",
                "completeqty", "billentry.baseqty");
        // The inbound bill has two rows of material M1 with quantities 3 and 4.
        DynamicObject inBill = sourceBill("im_mdc_mftmanuinbill", "billentry", "baseqty", 3, 4);
        for (int i = 0; i < 2; i++) {
            // FO-0 copies row 0 exactly; FO-1 has quantity 4 like its source row but material M2,
            // so only FO-1 differs.
            save("cad_factnedoutputbill", "org", org, "billno", "FO-" + i, "costcenter", costCenter,
                    "sourcebill", inBill.getLong("id"),
                    "sourcebillentry", inBill.getDynamicObjectCollection("billentry").get(i).getLong("id"),
                    "material", i == 0 ? material : otherMaterial, "baseunit", unit,
                    "completeqty", BigDecimal.valueOf(3 + i), "srcbilltype", "im_mdc_mftmanuinbill");
        }

        QFilter orgFilter = new QFilter("org", "=", org);
        // The empty set passes no completion ranges for the material use check.
        DataSet matDiff = LogarithmHelper.getLogarithmInfo(param("sca"), orgFilter, "test", "sca_matusecollect",
                Collections.emptySet());
        Row row = matDiff.next();
        // bizqty is the source quantity 10 and qty the collected 8; compareTo ignores BigDecimal
        // scale.
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("bizqty")));
        assertEquals(0, new BigDecimal("8").compareTo(row.getBigDecimal("qty")));
        assertEquals("MU-1", row.getString("matcollectbillno"));
        // The matching row with quantity 5 yields no difference row.
        assertFalse(matDiff.hasNext());

        // The range code WIPCOMPELETE is passed for the completed output check.
        DataSet factDiff = LogarithmHelper.getLogarithmInfo(param("sca"), orgFilter, "test", "cad_factnedoutputbill",
                Collections.singleton("WIPCOMPELETE"));
        row = factDiff.next();
        assertEquals("FO-1", row.getString("factoutputbillno"));
        // The returned material is M2's id, the field that differs.
        assertEquals(otherMaterial, (long) row.getLong("material"));
        assertFalse(factDiff.hasNext());
    }

    /** Planned output without the order change-log entities still gets its split-log difference row. */
    @Test
    public void plannedOutputWithoutChangeLogEntities() {
        // Only the split-log object type is registered, so the order change-log types are absent
        // from the store.
        save("bos_objecttype", "number", "om_mftorder_splitog");
        DynamicObject order = splitOutsourcedOrder();

        // The cost object points at source bill row 1.
        DynamicObject costObject = save("cad_costobject", "srcbillrow", 1);
        save("cad_plannedoutputbill", "accountorg", org, "billno", "PO-1", "costobject", costObject, "sourcebill",
                order.getLong("id"), "material", material, "qty", BigDecimal.valueOf(6));

        // Planned output is filtered by accountorg rather than org.
        DataSet diff = LogarithmHelper.getLogarithmInfo(param("sca"), new QFilter("accountorg", "=", org), "test",
                "cad_plannedoutputbill", Collections.emptySet());
        Row row = diff.next();
        assertEquals("PO-1", row.getString("plannedoutputbillno"));
        assertEquals("om_mftorder_splitog", row.getString("srcbilltype"));
        // bizqty is the split change: 6 after the split minus 10 before gives -4.
        assertEquals(0, BigDecimal.valueOf(-4).compareTo(row.getBigDecimal("bizqty")));
        assertFalse(diff.hasNext());
    }

    /** An outsourced order of the org's material whose line was split from 10 down to 6. */
    @SuppressWarnings("deprecation")
    static DynamicObject splitOutsourcedOrder() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("om_mftorder");
        order.set("billno", "OM-1");
        order.set("org", org);
        DynamicObject line = order.getDynamicObjectCollection("treeentryentity").addNew();
        line.set("material", material);
        line.set("taskstatus", "B");
        line.set("producttype", "C");
        SaveServiceHelper.save(new DynamicObject[]{order});
        // The log ties to the order and its line by id, with status C and a create time of 10
        // January 2025, inside param's range.
        save("om_mftorder_splitog", "orderid", order.getLong("id"), "orderentryid", line.getLong("id"),
                "befsplitqty", BigDecimal.TEN, "aftsplitqty", BigDecimal.valueOf(6),
                "orderstatus", "C", "createtime", new Date(125, 0, 10));
        return order;
    }

}
