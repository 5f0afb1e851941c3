/*
 * Two methods hand off to CostTypeHelper and OrgHelper. Two query the element to sub element
 * relations in cad_elementdetail, one in each direction. One adds a material version restriction
 * to the cost type's material filters.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素与子要素关系（cad_elementdetail）及成本类型范围帮助类
 */
public class ElementRelationHelper {

    /**
     * 按类型取启用、已审核且在当前用户有权组织范围内的成本类型，type 为空时取全部类型
     */
    public static DynamicObject[] getCostTypesBy(String type) {
        // Hands off unchanged to CostTypeHelper.getCostTypesBy.
        return CostTypeHelper.getCostTypesBy(type);
    }

    /**
     * 按控制策略取组织范围
     */
    public static List<Long> getOrgRangBy(List<Long> orgIds, String strategy) {
        // Hands off unchanged to OrgHelper.getOrgRangBy.
        return OrgHelper.getOrgRangBy(orgIds, strategy);
    }

    /**
     * 取子要素所属的成本要素 id，没有对应关系时为 0
     */
    public static Long getElement(long subElementId) {
        DynamicObject relation = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[]{new QFilter("subelement", "=", subElementId)});
        // A missing relation gives 0L rather than null, so callers test for 0.
        return relation == null ? 0L : relation.getLong("element");
    }

    /**
     * 取成本要素下的子要素 id
     */
    public static Set<Long> getSubElement(DynamicObject element) {
        // A set, so duplicate relation rows collapse. element must not be null, because its id is
        // read for the filter.
        Set<Long> subElementIds = new HashSet<>(16);
        QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter[]{new QFilter("element", "=", element.getLong("id"))})
                .forEach(relation -> subElementIds.add(relation.getLong("subelement")));
        return subElementIds;
    }

    /**
     * 成本类型可用的物料过滤条件；选了物料版本时只取该版本的物料
     */
    public static List<QFilter> getMatFiltersBy(DynamicObject costType, DynamicObject matVer) {
        List<QFilter> filters = CostTypeHelper.getMatFiltersByCostType(costType);
        if (matVer != null) {
            // Adds a condition that the material id equals matVer's material id, on top of the
            // cost type filters in the same list.
            filters.add(new QFilter("id", "=", matVer.getLong("material.id")));
        }
        return filters;
    }
}
