/*
 * Checks ConfigTrackHelper's lookups between material, configured code and track number against
 * sales orders in an in-memory store, then its form helpers that fill or clear those fields
 * through a model and view stub. Three orders share one material: an order in status "C" with the
 * enabled code and a track number, an order in status "A" with its own code and track, and an
 * order in status "C" with the same code but no track. The single-element expectations mean only
 * the first order adds a code or track to any lookup.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModelStub;
import kd.bos.form.FormViewStub;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class ConfigTrackHelperTest {

    private static DynamicObject newObj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Saves one sales order with a single billentry row. A null track leaves tracknumber unset,
     * which the third order relies on.
     */
    private static void order(String status, DynamicObject material, DynamicObject code, Long track) {
        DynamicObject order = newObj("sm_salorder");
        order.set("billstatus", status);
        DynamicObject entry = order.getDynamicObjectCollection("billentry").addNew();
        entry.set("material", material);
        entry.set("configuredcode", code);
        if (track != null) {
            entry.set("tracknumber", track);
        }
        save(order);
    }

    @Before
    public void setUp() {
        // The store is shared and static, so clearing it keeps rows and ids from earlier tests out
        // of the lookups.
        MemoryStore.clear();
    }

    /** Audited sales orders link material, configured code and track number; the form follows them. */
    @Test
    public void configAndTrackOfSalesOrders() {
        DynamicObject mat = save(newObj("bd_material"));
        // The material needs an id before masterid can point at it, so it is saved, pointed at
        // itself and saved again; matId then equals the master id too.
        mat.set("masterid", mat.getLong("id"));
        save(mat);
        long matId = mat.getLong("id");
        DynamicObject code = newObj("bd_configuredcode");
        code.set("material", mat);
        code.set("enable", "1");
        long codeId = save(code).getLong("id");
        // The track number is only a fresh id from the store; no track-number object is saved.
        long track = MemoryStore.nextId();
        order("C", mat, code, track);
        order("A", mat, save(newObj("bd_configuredcode")), MemoryStore.nextId());
        order("C", mat, code, null);

        assertEquals(Collections.singleton(matId), ConfigTrackHelper.getMaterialBySalOrder(codeId, track));
        assertEquals(Collections.singleton(codeId), ConfigTrackHelper.getConfigCodeIds(Collections.singleton(matId)));
        // This overload returns a list of Object, hence the cast when building the expected list.
        assertEquals(Arrays.asList((Object) codeId), ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matId)));
        assertEquals(Collections.singleton(track), ConfigTrackHelper.getTrackNumIds(codeId));
        assertEquals(Collections.singleton(track), ConfigTrackHelper.getTrackNumIdsByConfigCodeIds(new HashSet<>(Arrays.asList(codeId))));
        assertEquals(Collections.singleton(track), ConfigTrackHelper.getTrackNumIds(matId, codeId));
        assertEquals(Long.valueOf(codeId), ConfigTrackHelper.getConfigCodeId(track));
        // A track number no order carries yields 0L, not null.
        assertEquals(Long.valueOf(0L), ConfigTrackHelper.getConfigCodeId(MemoryStore.nextId()));

        // The header holds the enabled code, while the entry row holds a different, unsaved code
        // together with the track number.
        DynamicObject bill = newObj("cad_costobject");
        bill.set("configuredcode", code);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("configuredcode", newObj("bd_configuredcode"));
        row.set("tracknumber", track);
        DataModelStub model = new DataModelStub(bill, "entryentity");
        FormViewStub view = new FormViewStub("cad_costobject", model);
        // A null row index makes the helper take the header's configuredcode, so the bill's header
        // material becomes the code's material.
        ConfigTrackHelper.setMaterialValueByConfig(view, model, null);
        assertEquals(matId, bill.getLong("material.id"));
        // with a row index the configured code is the entry's, read from its current row
        DynamicObject setting = newObj("cad_routersetting");
        DynamicObject matRow = setting.getDynamicObjectCollection("materialentry").addNew();
        matRow.set("configuredcode", code);
        DataModelStub rowModel = new DataModelStub(setting, "materialentry");
        // The current row must be set so the entry's configured code can be read from row 0.
        rowModel.setEntryCurrentRowIndex("materialentry", 0);
        ConfigTrackHelper.setMaterialValueByConfig(new FormViewStub("cad_routersetting", rowModel), rowModel, 0);
        assertEquals(matId, matRow.getLong("material.id"));
        // Row 0 gets matId and an unrelated id, and both configuredcode and tracknumber of that
        // row end up cleared.
        ConfigTrackHelper.setConfigTrackValueByMat(view, model, 0, matId, MemoryStore.nextId());
        assertNull(model.getValue("configuredcode", 0));
        assertNull(model.getValue("tracknumber", 0));
        // The view logs updates in call order: the header field by name, and entry fields as
        // "field#row".
        assertEquals(Arrays.asList("material", "configuredcode#0", "tracknumber#0"), view.getUpdatedViews());
    }
}
