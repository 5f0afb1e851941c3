/*
 * Checks the app-id helper against the in-memory store. Three cad_sysparam records are saved with
 * appnum "sca", " " and "aca", and a form view stub is given the app id "sca". The test then
 * checks the value the helper writes into a new record, the query filter it builds, its app checks
 * and its name lookup. Last, the app id is cleared to check the fallback.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModelStub;
import kd.bos.form.FormViewStub;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class AppIdHelperTest {

    @Before
    public void setUp() {
        // Each test starts from an empty store, so the three records saved below are the only ones
        // the filter query can return.
        MemoryStore.clear();
    }

    /** The form's app id goes onto a new record and picks the records of the app. */
    @Test
    public void appIdOfFormSetsValueAndFiltersRecords() {
        // The blank appnum record is expected to pass the sca filter along with the sca record,
        // while the aca record is expected to be left out.
        for (String appnum : new String[]{"sca", " ", "aca"}) {
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
            param.set("appnum", appnum);
            SaveServiceHelper.save(new DynamicObject[]{param});
        }
        DataModelStub model = new DataModelStub(BusinessDataServiceHelper.newDynamicObject("cad_sysparam"), null);
        FormViewStub view = new FormViewStub("cad_sysparam", model);
        view.getFormShowParameter().setAppId("sca");

        // The helper reads the app id from the view's show parameter, and the next line expects it
        // to have been written into the model's appnum field.
        AppIdHelper.setAppIdWhenAddNew(view, model);
        assertEquals("sca", model.getValue("appnum"));
        Set<String> found = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_sysparam", "appnum", AppIdHelper.getAppIdFilter(view).toArray())) {
            found.add(row.getString("appnum"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("sca", " ")), found);
        assertTrue(AppIdHelper.isMacc(view));
        assertTrue(AppIdHelper.isSCA(view));
        assertEquals("实际成本核算", AppIdHelper.getAppName("aca"));

        // With the app id null, the current app is expected to fall back to "sca", yet the view no
        // longer counts as macc.
        view.getFormShowParameter().setAppId(null);
        assertEquals("sca", AppIdHelper.getCurAppNumAndDefaultSca(view));
        assertFalse(AppIdHelper.isMacc(view));
    }
}
