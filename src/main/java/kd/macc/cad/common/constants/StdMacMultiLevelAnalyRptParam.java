/*
 * Holds the query options of a multi-level standard cost analysis report as a Serializable bean.
 * The cost type, comparison cost type, material and version are kept as loaded DynamicObjects, and
 * the remaining options are boxed scalars and a Date. Two methods turn the two cost types into id
 * strings for filters.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标准成本多层级分析报表的查询参数，字段初始均为 null。
 */
public class StdMacMultiLevelAnalyRptParam implements Serializable {

    /**
     * Fixed at 1L, so serialized instances keep the same version id while the class changes.
     */
    private static final long serialVersionUID = 1L;

    // 成本类型
    private DynamicObject costType;
    // 对比成本类型
    private DynamicObject costTypeCP;
    // 物料
    private DynamicObject material;
    // 版本
    private DynamicObject version;
    // 辅助属性
    private Long auxprop;
    // 查询时点
    private Date queryDate;
    // 是否查询组成明细
    private Boolean isDateial;
    // 是否多层级查询
    private Boolean isMultiQuery;
    // 查询层级
    private Integer queryLevel;

    public DynamicObject getCostType() {
        return costType;
    }

    public void setCostType(DynamicObject costType) {
        this.costType = costType;
    }

    public DynamicObject getCostTypeCP() {
        return costTypeCP;
    }

    public void setCostTypeCP(DynamicObject costTypeCP) {
        this.costTypeCP = costTypeCP;
    }

    public DynamicObject getMaterial() {
        return material;
    }

    public void setMaterial(DynamicObject material) {
        this.material = material;
    }

    public DynamicObject getVersion() {
        return version;
    }

    public void setVersion(DynamicObject version) {
        this.version = version;
    }

    /**
     * Returns a boxed Long that is null until it is set, so unboxing it into a long throws
     * NullPointerException.
     */
    public Long getAuxprop() {
        return auxprop;
    }

    public void setAuxprop(Long auxprop) {
        this.auxprop = auxprop;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    /**
     * The method is named setDateial, without "Is", while the multi-query setter keeps "Is", so
     * the two bean property names differ in form.
     */
    public void setDateial(Boolean isDateial) {
        this.isDateial = isDateial;
    }

    public void setIsMultiQuery(Boolean isMultiQuery) {
        this.isMultiQuery = isMultiQuery;
    }

    /**
     * Returns a boxed Integer that is null until it is set, so callers that compare it with an int
     * level must check for null first.
     */
    public Integer getQueryLevel() {
        return queryLevel;
    }

    public void setQueryLevel(Integer queryLevel) {
        this.queryLevel = queryLevel;
    }

    /**
     * Null when costType is null, otherwise the id read as a String.
     */
    public String getCostTypeId() {
        // For a cost type whose id is 1001 this returns "1001", and it never touches the
        // DynamicObject when the field is unset.
        return Optional.ofNullable(costType).map(s -> s.getString("id")).orElse(null);
    }

    /**
     * Uses the same null-safe lookup as getCostTypeId for the comparison cost type, so a report
     * without a comparison type gets null instead of an exception.
     */
    public String getCostTypeCPId() {
        return Optional.ofNullable(costTypeCP).map(s -> s.getString("id")).orElse(null);
    }
}
