/*
 * Seeds an in-memory store with a material group standard, two cost types, a material and a
 * version, fills a report filter panel and turns it into a report parameter. The parameter's
 * common filters for side A are then run against material cost records to check which rows they
 * keep. Cost records are saved only after the parameter is built, so the filters can rest only on
 * the parameter's chosen values.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.FinalStdAnalysisRptParam;

public class FinalStdAnalysisRptHelperTest {

    /** The filter panel gives the parameter, whose filters pick side A's rows of the chosen dimensions. */
    @Test
    public void filtersOfSideAFromTheFilterPanel() {
        MemoryStore.clear();
        // The group standard is saved under a fixed id so that the parameter's group standard can
        // be matched against it.
        DynamicObject grpStd = save("bd_materialgroupstandard", "id", 730148448254487552L, "number", "JBFLBZ");
        DynamicObject typeA = save("cad_costtype", "number", "A");
        DynamicObject typeB = save("cad_costtype", "number", "B");
        DynamicObject mat = save("bd_material", "number", "M1");
        DynamicObject ver = save("pdm_mftversion", "number", "V1");
        ReportQueryParam query = new ReportQueryParam();
        query.getFilter().addFilterItem("costtype_a", typeA);
        query.getFilter().addFilterItem("costtype_b", typeB);
        query.getFilter().addFilterItem("querymat", mat);
        query.getFilter().addFilterItem("version", ver);
        // The lot filter is one comma-separated string; L1 and L2 are the lots the records below
        // are tested against.
        query.getFilter().addFilterItem("mullot", "L1,L2");

        FinalStdAnalysisRptParam param = FinalStdAnalysisRptHelper.getRptParam(query);

        assertEquals(grpStd.getPkValue(), param.getMaterialgrpstd().getPkValue());
        List<Long> expected = new ArrayList<>();
        // Only this record matches side A's cost type, the chosen material and version, and a lot
        // from the list.
        expected.add(save("cad_matcostinfo", "costtype", typeA, "material", mat, "matvers", ver, "lot", "L2").getLong("id"));
        // Each following record breaks one condition: side B's cost type, lot L3 outside the list,
        // a configured code of 5, and another material with no version.
        save("cad_matcostinfo", "costtype", typeB, "material", mat, "matvers", ver, "lot", "L1");
        save("cad_matcostinfo", "costtype", typeA, "material", mat, "matvers", ver, "lot", "L3");
        save("cad_matcostinfo", "costtype", typeA, "material", mat, "matvers", ver, "lot", "L1", "configuredcode", 5L);
        save("cad_matcostinfo", "costtype", typeA, "material", save("bd_material", "number", "M2"), "lot", "L1");
        // The filters go straight into a plain query over the cost records, and the ids found must
        // equal the single expected id.
        List<QFilter> filters = FinalStdAnalysisRptHelper.getCommonFiltersBy(param, "A", false);
        List<Long> found = new ArrayList<>();
        QueryServiceHelper.query("cad_matcostinfo", "id", filters.toArray(new QFilter[0]))
                .forEach(row -> found.add(row.getLong("id")));
        assertEquals(expected, found);
    }
}
