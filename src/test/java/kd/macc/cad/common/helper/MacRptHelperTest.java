/*
 * Exercises the report helpers against an in-memory store that each test empties first.
 * getRptParam turns a report query into a parameter object, and getCommonFiltersBy turns that
 * object into filters on calculation results. getMultiLevelRptParam builds the parameter that the
 * root and parent material lookups take. Each test seeds cost types, materials and result rows
 * with Seed.save, then checks the ids the helpers pick out, the level indent and the row colour.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.constants.StdMacMultiLevelAnalyRptParam;

public class MacRptHelperTest {

    @Before
    public void setUp() {
        // Clearing before each test keeps the rows saved by one test out of the next test's
        // queries.
        MemoryStore.clear();
    }

    /** Products of the cost type's org, filters on calculation results, multi-level roots, row format. */
    @Test
    public void reportParamFiltersAndMultiLevelRoots() {
        // CT gets a fresh id as its creating org; CP is later the compared cost type.
        DynamicObject ct = save("cad_costtype", "number", "CT", "type", "0", "createorg", MemoryStore.nextId());
        DynamicObject cp = save("cad_costtype", "number", "CP", "type", "0");
        DynamicObject m1 = save("bd_material", "number", "M1", "status", "C", "enable", true);
        DynamicObject m2 = save("bd_material", "number", "M2", "status", "C", "enable", true);
        // M3 has status "A" while M1 and M2 have "C", and the expected products hold M1 and M2
        // only.
        save("bd_material", "number", "M3", "status", "A", "enable", true);
        ReportQueryParam query = new ReportQueryParam();
        query.getFilter().addFilterItem("costtype", ct);
        // An empty matIds leaves the products to be found from the materials, unlike the second
        // test, which passes ids.
        query.getFilter().addFilterItem("matIds", "");
        // The lot list L1,L2 is what limits the result rows counted further down.
        query.getFilter().addFilterItem("mullot", "L1,L2");
        StandardMacRptParam param = MacRptHelper.getRptParam(query);
        assertEquals(new HashSet<>(Arrays.asList(id(m1), id(m2))), param.getProducts());

        String res = "cad_calceffectiveresult";
        // Four rows are seeded: M1 and M2 at level 0 and M2 at level 1 under CT, with lots L1, L3
        // and L1, plus an M2 row under CP. The count of 2 fits the two CT rows with lot L1.
        DynamicObject r1 = save(res, "costtype", ct, "material", m1, "level", 0, "isleaf", "0",
                "configuredcode", 0L, "tracknumber", 0L, "lot", "L1");
        save(res, "costtype", ct, "material", m2, "level", 0, "isleaf", "1",
                "configuredcode", 0L, "tracknumber", 0L, "lot", "L3");
        save(res, "costtype", ct, "material", m2, "level", 1, "isleaf", "1",
                "configuredcode", 0L, "tracknumber", 0L, "lot", "L1");
        save(res, "costtype", cp, "material", m2, "level", 0, "isleaf", "0",
                "configuredcode", 0L, "tracknumber", 0L, "lot", "L1");
        List<QFilter> filters = MacRptHelper.getCommonFiltersBy(param);
        assertEquals(2, QueryServiceHelper.query(res, "id", filters.toArray(new QFilter[0])).size());
        // Adding level 0 to the same filters narrows the match to r1 alone, so queryOne finds a
        // single row.
        filters.add(new QFilter("level", "=", 0));
        assertEquals(id(r1), QueryServiceHelper.queryOne(res, "id", filters.toArray(new QFilter[0])).getLong("id"));

        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("cad_stdmacmultilevel");
        main.set("costtype", ct);
        main.set("costtypecp", cp);
        StdMacMultiLevelAnalyRptParam multi = MacRptHelper.getMultiLevelRptParam(main);
        // r1 makes M1 a non-leaf level-0 root under CT, while under CP the root is M2, so M1 is
        // the only root the compared cost type lacks.
        assertEquals(Collections.singletonList((Object) id(m1)), MacRptHelper.getUnCommonRootMatId(res, false, multi));
        // The parents gather the non-leaf materials of both cost types: M1 from CT and M2 from CP.
        assertEquals(new HashSet<>(Arrays.asList((Object) id(m1), id(m2))), MacRptHelper.getParentMatIds(multi));
        // Level 2 gives eight leading spaces before the prefix joined to the level number.
        assertEquals("        L2", MacRptHelper.getLevelFmt(2, "L"));
        assertEquals("#faebd7", MacRptHelper.getRowColor(12));
    }

    /** getRptParam opened with material ids ("matIds") takes those materials as its products. */
    @Test
    public void reportParamTakesGivenMatIds() {
        DynamicObject ct = save("cad_costtype", "number", "CT", "type", "0");
        ReportQueryParam query = new ReportQueryParam();
        query.getFilter().addFilterItem("costtype", ct);
        // The ids arrive as one comma-separated string and come back as Long values.
        query.getFilter().addFilterItem("matIds", "11,12");
        StandardMacRptParam param = MacRptHelper.getRptParam(query);
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), param.getProducts());
        // With no configured codes in the query, the parameter holds a single 0.
        assertEquals(Collections.singletonList(0L), param.getConfiguredCodeIds());
    }

    /** Parents of a simulated compared cost type are read from the simulation results. */
    @Test
    public void parentsOfSimulatedComparedCostType() {
        DynamicObject ct = save("cad_costtype", "number", "CT", "type", "0");
        // Type "1" marks SIM as simulated, so its parents come from cad_calcsimulationresult while
        // CT's still come from cad_calceffectiveresult.
        DynamicObject cp = save("cad_costtype", "number", "SIM", "type", "1");
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        save("cad_calceffectiveresult", "costtype", ct, "material", m1, "level", 0, "isleaf", "0");
        save("cad_calcsimulationresult", "costtype", cp, "material", m2, "level", 0, "isleaf", "0");
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("cad_stdmacmultilevel");
        main.set("costtype", ct);
        main.set("costtypecp", cp);
        assertEquals(new HashSet<>(Arrays.asList((Object) id(m1), id(m2))),
                MacRptHelper.getParentMatIds(MacRptHelper.getMultiLevelRptParam(main)));
    }
}
