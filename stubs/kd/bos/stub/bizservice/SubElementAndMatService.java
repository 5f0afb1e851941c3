// Stand-in replacement for another application's service (macc/cad SubElementAndMatService), written from
// its caller ElementHelper.getDefSubEles. Not part of this project: it answers from the host stand-in's store.
package kd.bos.stub.bizservice;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * getSubElementByOrg(orgId, matIds, date, isGetDefSubElement): material id -> {element id, sub-element
 * id}. The sub-element comes from the org's audited sub-element/material relations
 * (aca_subelementandmat: org, status "C", effectdate <= date <= expdate, entryentity.material or
 * entryentity.materialgroup), a row naming the material first, else the nearest of its groups
 * (bd_material.group, then bd_materialgroup.parent upwards); its element from cad_elementdetail. A
 * material with neither gets, when isGetDefSubElement, the default sub-element of the material cost
 * element (cad_elementdetail with subelement.defaultvalue), otherwise no entry.
 */
public class SubElementAndMatService {

    /** The material cost element (the same preset id as the project's ElementConstant.MATERIAL_ID). */
    private static final long MATERIAL_ELEMENT = 773126985240072192L;

    public static Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> matIds, Date date,
            Boolean isGetDefSubElement) {
        QFilter filter = new QFilter("org", "=", orgId).and("status", "=", "C");
        filter.and("effectdate", "<=", date).and("expdate", ">=", date);
        Map<Long, Long> byMaterial = new HashMap<>(16);
        Map<Long, Long> byGroup = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("aca_subelementandmat",
                "subelement,entryentity.material as material,entryentity.materialgroup as materialgroup",
                filter.toArray(), "effectdate")) {
            if (row.getLong("material") != 0L) {
                byMaterial.put(row.getLong("material"), row.getLong("subelement"));
            } else if (row.getLong("materialgroup") != 0L) {
                byGroup.put(row.getLong("materialgroup"), row.getLong("subelement"));
            }
        }
        Map<Long, Long[]> result = new HashMap<>(16);
        Long[] defaults = null;
        for (Long matId : matIds) {
            Long subElement = byMaterial.get(matId);
            if (subElement == null && !byGroup.isEmpty()) {
                subElement = fromGroups(matId, byGroup);
            }
            Long element = subElement == null ? null : element(subElement);
            if (element != null) {
                result.put(matId, new Long[]{element, subElement});
            } else if (Boolean.TRUE.equals(isGetDefSubElement)) {
                defaults = defaults == null ? defaults() : defaults;
                if (defaults.length > 0) {
                    result.put(matId, defaults.clone());
                }
            }
        }
        return result;
    }

    private static Long fromGroups(Long matId, Map<Long, Long> byGroup) {
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "group",
                new QFilter[]{new QFilter("id", "=", matId)});
        long group = material == null ? 0L : material.getLong("group");
        Set<Long> seen = new HashSet<>();
        while (group != 0L && seen.add(group)) {
            if (byGroup.containsKey(group)) {
                return byGroup.get(group);
            }
            DynamicObject parent = QueryServiceHelper.queryOne("bd_materialgroup", "parent",
                    new QFilter[]{new QFilter("id", "=", group)});
            group = parent == null ? 0L : parent.getLong("parent");
        }
        return null;
    }

    private static Long element(Long subElement) {
        DynamicObject relation = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[]{new QFilter("subelement", "=", subElement)});
        return relation == null || relation.getLong("element") == 0L ? null : relation.getLong("element");
    }

    private static Long[] defaults() {
        QFilter filter = new QFilter("element", "=", MATERIAL_ELEMENT).and("subelement.defaultvalue", "=", true);
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                filter.toArray());
        return rows.isEmpty() ? new Long[0]
                : new Long[]{rows.get(0).getLong("element"), rows.get(0).getLong("subelement")};
    }
}
