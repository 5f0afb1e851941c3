/*
 * Tests how sub-elements map to cost elements on a form, in F7 list filters and by material
 * through audited sub-element rules. Setup clears the store and builds element E1, linked to
 * sub-element S1, which carries the sync flag. It also builds sub-element S0, which is marked as
 * the default and linked to the material element constant, and one material. Rules are saved per
 * org with a validity window and either a single manufacturing org or 0. Rules are looked up
 * through getAcaSubElementByOrg, and matToSubEleAndEle then resolves a single material against
 * that result.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.olap.util.Pair;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModelStub;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormViewStub;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.dto.SubElementAndMatReturnDataParam;

public class ElementHelperTest {

    private static final Date EFFECT = new Date(1735689600000L);   // 2025-01-01
    private static final Date EXP = new Date(4102444800000L);      // 2100-01-01
    private static final Date BOOK = new Date(1740787200000L);     // 2025-03-01

    private long org;
    private long element;
    private long subElement;
    private long defSubElement;
    private long material;

    /**
     * Saves an entity from field/value pairs and returns its new id.
     */
    private static long id(String entity, Object... fieldValues) {
        return save(entity, fieldValues).getLong("id");
    }

    /** An audited rule of the org giving the material the sub-element, for one manufacturing org (0: any). */
    private void rule(long manuOrg) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("aca_subelementandmat");
        rule.set("org", org);
        rule.set("manuorg", manuOrg);
        rule.set("subelement", subElement);
        rule.set("effectdate", EFFECT);
        rule.set("expdate", EXP);
        rule.set("status", "C");
        rule.getDynamicObjectCollection("entryentity").addNew().set("material", material);
        // The rule has an entry row, so it is saved through the save service rather than the
        // field/value shorthand.
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        org = MemoryStore.nextId();
        element = id("cad_element", "number", "E1");
        subElement = id("cad_subelement", "number", "S1", "type", "001", "enable", "1", "syncflag", true);
        defSubElement = id("cad_subelement", "number", "S0", "type", "001", "enable", "1", "defaultvalue", true);
        id("cad_elementdetail", "element", element, "subelement", subElement);
        id("cad_elementdetail", "element", ElementConstant.MATERIAL_ID, "subelement", defSubElement);
        material = id("bd_material", "number", "M1");
    }

    /** The element follows the sub-element on the form and in the F7 lists, and materials get their sub-elements. */
    @Test
    public void elementsOfSubElementsOnFormAndByMaterial() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matcostinfo");
        DataModelStub model = new DataModelStub(bill, "entryentity");
        model.createNewEntryRow("entryentity");
        // Row 0 gets sub-element S1 while its element is still empty.
        model.setValue("subelement", BusinessDataServiceHelper.loadSingle(subElement, "cad_subelement"), 0);
        FormViewStub view = new FormViewStub("sca_matcostinfo", model);
        // The change event points at row 0. The element there must become E1, the element linked
        // to S1.
        ElementHelper.setElement(new PropertyChangedArgs(new ChangeData(0)), view);
        assertEquals(element, ((Number) model.getValue("element", 0)).longValue());

        BasedataEdit elementEdit = new BasedataEdit("element");
        BasedataEdit subElementEdit = new BasedataEdit("subelement");
        view.addControl(elementEdit);
        view.addControl(subElementEdit);
        // An empty plug-in is enough to carry the view, which holds the two edit controls that
        // receive the F7 filters.
        AbstractBillPlugIn plugIn = new AbstractBillPlugIn() { };
        plugIn.setView(view);
        ElementHelper.elementAndSubEleF7Setting(model, plugIn, Collections.singleton(defSubElement));
        ListShowParameter elementList = new ListShowParameter();
        elementEdit.fireBeforeF7Select(new BeforeF7SelectEvent(0, elementList));
        // The element list filter set up above must match E1.
        assertEquals(element, QueryServiceHelper.queryOne("cad_element", "id",
                new QFilter[]{elementList.getListFilterParameter().getFilter()}).getLong("id"));
        // The element is cleared before the sub-element list opens. Its filter's first match must
        // be S1, not the S0 id passed in the set.
        model.setValue("element", null, 0);
        ListShowParameter subElementList = new ListShowParameter();
        subElementEdit.fireBeforeF7Select(new BeforeF7SelectEvent(0, subElementList));
        assertEquals(subElement, QueryServiceHelper.queryOne("cad_subelement", "id",
                subElementList.getListFilterParameter().getQFilters().toArray(new QFilter[0])).getLong("id"));

        // Manufacturing org 0 makes the rule apply to any manufacturing org.
        rule(0L);
        long other = id("bd_material", "number", "M2");
        Map<Long, Long[]> defSubEles = ElementHelper.getDefSubEles(org, new HashSet<>(Arrays.asList(material, other)));
        // The material named by the rule gets E1 and S1. The other material, which no rule covers,
        // falls back to the material element constant and the default S0.
        assertArrayEquals(new Long[]{element, subElement}, defSubEles.get(material));
        assertArrayEquals(new Long[]{ElementConstant.MATERIAL_ID, defSubElement}, defSubEles.get(other));
        // Only S1 is expected here.
        assertEquals(Collections.singleton(subElement), ElementHelper.getMatSubElementIds());
    }

    /** A rule bound to the bill's manufacturing org gives the material its sub-element. */
    @Test
    public void ruleOfManufacturingOrg() {
        long manuOrg = MemoryStore.nextId();
        rule(manuOrg);
        Set<Long> mats = Collections.singleton(material);
        // The lookup window is the rules' own window, and the booking date falls inside it.
        SubElementAndMatReturnDataParam rules = ElementHelper.getAcaSubElementByOrg(org, manuOrg, mats, EFFECT, EXP);
        // Passing the rule's manufacturing org selects its sub-element. The other two id arguments
        // are 0.
        Pair<Long, Long> pair = ElementHelper.matToSubEleAndEle(material, 0L, 0L, manuOrg, BOOK, rules);
        assertEquals(Long.valueOf(element), pair.first);
        assertEquals(Long.valueOf(subElement), pair.second);
    }

    /** A group's rule reaches the materials of its deeper subgroups, and a nearer group's rule comes first. */
    @Test
    public void groupRuleReachesDeeperSubgroups() {
        // The group tree is top → near, top → mid → low, and top → other → otherLow. The three
        // materials sit in near, low and otherLow.
        long top = id("bd_materialgroup", "number", "G1");
        long near = id("bd_materialgroup", "number", "G2", "parent", top);
        long mid = id("bd_materialgroup", "number", "G3", "parent", top);
        long low = id("bd_materialgroup", "number", "G4", "parent", mid);
        long other = id("bd_materialgroup", "number", "G5", "parent", top);
        long otherLow = id("bd_materialgroup", "number", "G6", "parent", other);
        long nearMat = id("bd_material", "number", "M2", "group", near);
        long lowMat = id("bd_material", "number", "M3", "group", low);
        long otherLowMat = id("bd_material", "number", "M4", "group", otherLow);
        long midSubElement = id("cad_subelement", "number", "S3", "type", "001", "enable", "1");
        id("cad_elementdetail", "element", element, "subelement", midSubElement);
        // Each triple holds a group, a sub-element and a day offset. The rule on mid takes effect
        // one day after the rule on top.
        for (long[] groupAndSub : new long[][]{{top, subElement, 0}, {mid, midSubElement, 1}}) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("aca_subelementandmat");
            rule.set("org", org);
            rule.set("manuorg", 0L);
            rule.set("subelement", groupAndSub[1]);
            rule.set("effectdate", new Date(EFFECT.getTime() + groupAndSub[2] * 86400000L));
            rule.set("expdate", EXP);
            rule.set("status", "C");
            rule.getDynamicObjectCollection("entryentity").addNew().set("materialgroup", groupAndSub[0]);
            SaveServiceHelper.save(new DynamicObject[]{rule});
        }

        // A fresh manufacturing org id is named by no rule, so only the two rules with
        // manufacturing org 0 can apply.
        SubElementAndMatReturnDataParam rules = ElementHelper.getAcaSubElementByOrg(org, MemoryStore.nextId(),
                new HashSet<>(Arrays.asList(nearMat, lowMat, otherLowMat)), EFFECT, EXP);
        // Materials under near and otherLow reach only top's rule and get S1. The material under
        // low is closer to mid than to top, so it gets S3.
        assertEquals(Long.valueOf(subElement), ElementHelper.matToSubEleAndEle(nearMat, 0L, 0L, 0L, BOOK, rules).second);
        assertEquals(Long.valueOf(subElement), ElementHelper.matToSubEleAndEle(otherLowMat, 0L, 0L, 0L, BOOK, rules).second);
        assertEquals(Long.valueOf(midSubElement), ElementHelper.matToSubEleAndEle(lowMat, 0L, 0L, 0L, BOOK, rules).second);
    }
}
