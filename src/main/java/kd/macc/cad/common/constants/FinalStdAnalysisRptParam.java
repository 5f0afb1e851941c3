/*
 * Carries the query inputs for a paired A/B cost comparison as one mutable bean. Most inputs come
 * in an A and a B form: two cost types, two calculation record names, two simulated cost type ids,
 * two sets of material cost info ids and two sets of track key columns. Beside them sit shared
 * filters such as material, version, auxiliary property, date, period, material groups and the
 * tracking id lists. Every field starts as null and is filled only through its setter, and each
 * getter returns the stored reference itself, so a collection read from here and then changed is
 * changed for every other holder of this object. The only derived values come from the two id
 * getters at the end, which read the "id" property of the chosen cost type.
 */
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FinalStdAnalysisRptParam {
    private DynamicObject costType_a;// 成本类型A
    private DynamicObject costType_b;// 成本类型B
    private DynamicObject material;// 物料
    private DynamicObject version;// 版本
    private DynamicObject auxprop;// 辅助属性
    private Date queryDate;// 日期
    private Long queryPeriodId; // 查询期间
    /**
     * isDateial is a Boolean wrapper left null until setDateial runs; unboxing it in a condition
     * before then throws a NullPointerException, so callers must set it or null-check it.
     */
    private Boolean isDateial;
    private DynamicObject materialgrpstd; // 物料分组
    private DynamicObjectCollection mulmaterialgroup; // 多物料组
    /**
     * subMatIds is a Set, so the same material id added twice is kept once; it starts null rather
     * than empty.
     */
    private Set<Long> subMatIds;
    private String calcRecordAName; // A计算记录名称
    private String calcRecordBName; // B计算记录名称
    private List<Long> configuredCodeIds;
    private List<Long> trackNumberIds;
    private List<Long> projectNumberIds;
    /**
     * lots is a single String, unlike the other tracking filters, which are id lists; nothing here
     * splits or checks its contents.
     */
    private String lots;
    /**
     * The simulated cost type ids are plain Long values kept apart from costType_a and costType_b;
     * nothing here keeps them in step with those objects.
     */
    private Long simCosttypeIdA;
    private Long simCosttypeIdB;
    private Set<Long> matCostInfoIdsA;
    private Set<Long> matCostInfoIdsB;
    private Set<String> trackKeyColsA;
    private Set<String> trackKeyColsB;
    private DynamicObjectCollection mulgroupmaterial;
    /**
     * showsum and showgroup are likewise Boolean wrappers with no default, so their getters return
     * null, not false, when the setter was never called.
     */
    private Boolean showsum; // 展示合计
    private Boolean showgroup; // 汇总展示

    public Long getSimCosttypeIdA() {
        return simCosttypeIdA;
    }

    public void setSimCosttypeIdA(Long simCosttypeIdA) {
        this.simCosttypeIdA = simCosttypeIdA;
    }

    public Long getSimCosttypeIdB() {
        return simCosttypeIdB;
    }

    public void setSimCosttypeIdB(Long simCosttypeIdB) {
        this.simCosttypeIdB = simCosttypeIdB;
    }

    public Set<Long> getMatCostInfoIdsA() {
        return matCostInfoIdsA;
    }

    public void setMatCostInfoIdsA(Set<Long> matCostInfoIdsA) {
        this.matCostInfoIdsA = matCostInfoIdsA;
    }

    public Set<Long> getMatCostInfoIdsB() {
        return matCostInfoIdsB;
    }

    public void setMatCostInfoIdsB(Set<Long> matCostInfoIdsB) {
        this.matCostInfoIdsB = matCostInfoIdsB;
    }

    public Set<String> getTrackKeyColsA() {
        return trackKeyColsA;
    }

    public void setTrackKeyColsA(Set<String> trackKeyColsA) {
        this.trackKeyColsA = trackKeyColsA;
    }

    public Set<String> getTrackKeyColsB() {
        return trackKeyColsB;
    }

    public void setTrackKeyColsB(Set<String> trackKeyColsB) {
        this.trackKeyColsB = trackKeyColsB;
    }

    public List<Long> getConfiguredCodeIds() {
        return configuredCodeIds;
    }

    public void setConfiguredCodeIds(List<Long> configuredCodeIds) {
        this.configuredCodeIds = configuredCodeIds;
    }

    public List<Long> getTrackNumberIds() {
        return trackNumberIds;
    }

    public void setTrackNumberIds(List<Long> trackNumberIds) {
        this.trackNumberIds = trackNumberIds;
    }

    public List<Long> getProjectNumberIds() {
        return projectNumberIds;
    }

    public void setProjectNumberIds(List<Long> projectNumberIds) {
        this.projectNumberIds = projectNumberIds;
    }

    public String getLots() {
        return lots;
    }

    public void setLots(String lots) {
        this.lots = lots;
    }

    public String getCalcRecordAName() { return calcRecordAName; }

    public void setCalcRecordAName(String calcRecordAName) { this.calcRecordAName = calcRecordAName; }

    public String getCalcRecordBName() { return calcRecordBName; }

    public void setCalcRecordBName(String calcRecordBName) { this.calcRecordBName = calcRecordBName; }

    public Set<Long> getSubMatIds() {
        return subMatIds;
    }

    public void setSubMatIds(Set<Long> subMatIds) { this.subMatIds = subMatIds; }

    public DynamicObject getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(DynamicObject materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) { this.mulmaterialgroup = mulmaterialgroup; }

    public DynamicObjectCollection getMulgroupmaterial() {
        return mulgroupmaterial;
    }

    public void setMulgroupmaterial(DynamicObjectCollection mulgroupmaterial) { this.mulgroupmaterial = mulgroupmaterial; }

    public Boolean getShowsum() { return showsum; }

    public void setShowsum(Boolean showsum) { this.showsum = showsum; }

    public Boolean getShowgroup() { return showgroup; }

    public void setShowgroup(Boolean showgroup) { this.showgroup = showgroup; }

    public DynamicObject getCostType_a() {
        return costType_a;
    }

    public void setCostType_a(DynamicObject costType_a) {
        this.costType_a = costType_a;
    }

    public DynamicObject getCostType_b() {
        return costType_b;
    }

    public void setCostType_b(DynamicObject costType_b) {
        this.costType_b = costType_b;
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

    public DynamicObject getAuxprop() {
        return auxprop;
    }

    public void setAuxprop(DynamicObject auxprop) {
        this.auxprop = auxprop;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getQueryPeriodId() { return queryPeriodId; }

    public void setQueryPeriodId(Long queryPeriodId) { this.queryPeriodId = queryPeriodId; }

    public Boolean isDateial() { return isDateial; }

    public void setDateial(Boolean dateial) { isDateial = dateial; }

    /**
     * Returns null when no cost type A is set, otherwise the value read from its "id" property
     * through getString; if that read yields null, Optional.map turns it into an empty Optional,
     * which also ends as null.
     */
    public String getCostTypeAId(){
        return Optional.ofNullable(this.costType_a).map(costType -> costType.getString("id")).orElse(null);
    }

    /**
     * The same rule applies to cost type B, so callers get null rather than a NullPointerException
     * when cost type B was never set.
     */
    public String getCostTypeBId(){
        return Optional.ofNullable(this.costType_b).map(costType -> costType.getString("id")).orElse(null);
    }
}
