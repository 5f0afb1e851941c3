/*
 * Carries the query settings for a standard cost report as one Serializable bean: cost type,
 * material, product and material-group filters, period, version, tracking dimensions and
 * simulated-costing inputs. Every field is set and read through plain accessors with no checks or
 * defaults, so any field left unset is null and each reader must cope with that. The one derived
 * value is getCostTypeId, which reads the id out of the stored cost type object.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class StandardMacRptParam  implements Serializable{
    /**
     * Kept at a fixed value so serialized instances stay readable after compatible changes such as
     * adding a field; changing it makes older serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    // 成本类型
    private DynamicObject costType;
    // 基本信息:物料
    private DynamicObject material;
    // 基本信息:产品
    private Set<Long> products;
    //独立版本号
    private DynamicObject version;
    // 基本信息:辅助属性
    private Long auxprop;
    // 基本信息:期间
    private java.util.Date queryDate;
    // 基本信息:期间ID
    private Long queryPeriodId;
    // 基本信息：是否查询组成明细
    private Boolean isDateial;
    //计算完成后的成品物料id
    private Set<Long> calcMatIds;
    // 查询参数
    private String taskId;
    // 物料组
    private DynamicObject materialgrpstd;
    // 物料组织分录
    private DynamicObjectCollection mulmaterialgroup;
    // 物料分录
    private DynamicObjectCollection mulgroupmaterial;
    // 是否显示汇总数据
    private Boolean showsum;
    // 是否分组
    private Boolean showgroup;
    //子类物料
    private Set<Long> subMatIds;
    //是否模拟算价
    private Boolean isAnalogCost;
    // 计算记录名称
    private String calcRecordName;

    /**
     * This list and the two id lists and lots below carry tracking dimensions; each is held
     * exactly as given, and null here means never set, which is distinct from an empty list.
     */
    private List<Long> configuredCodeIds;

    private List<Long> trackNumberIds;

    private List<Long> projectNumberIds;

    /**
     * Held as one String, unlike the id collections around it, so any splitting into separate lots
     * falls to whatever reads it.
     */
    private String lots;
    // 模拟算价成本类型ID
    private Long simCosttypeId;
    // 模拟算价成本类型中的核算数据ID
    private Set<Long> matCostInfoIds;
    // 跟踪号key col
    private Set<String> trackKeyCols;

    public Long getSimCosttypeId() {
        return simCosttypeId;
    }

    public void setSimCosttypeId(Long simCosttypeId) {
        this.simCosttypeId = simCosttypeId;
    }

    public Set<Long> getMatCostInfoIds() {
        return matCostInfoIds;
    }

    /**
     * Stores the caller's set itself rather than a copy, so later changes the caller makes to that
     * set show up here, and the same holds for every collection setter in this class.
     */
    public void setMatCostInfoIds(Set<Long> matCostInfoIds) {
        this.matCostInfoIds = matCostInfoIds;
    }

    public Set<String> getTrackKeyCols() {
        return trackKeyCols;
    }

    public void setTrackKeyCols(Set<String> trackKeyCols) {
        this.trackKeyCols = trackKeyCols;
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

    public String getCalcRecordName() {
        return calcRecordName;
    }

    public void setCalcRecordName(String calcRecordName) {
        this.calcRecordName = calcRecordName;
    }

    public Set<Long> getSubMatIds() {
        return subMatIds;
    }

    public void setSubMatIds(Set<Long> subMatIds) {
        this.subMatIds = subMatIds;
    }

    /**
     * Returns the same field as isDateial, so both accessors always agree; since the field is a
     * boxed Boolean it is null when never set, and unboxing it in a condition then throws
     * NullPointerException.
     */
    public Boolean getDateial() {
        return isDateial;
    }

    public Boolean getShowsum() {
        return showsum;
    }

    public void setShowsum(Boolean showsum) {
        this.showsum = showsum;
    }

    public Boolean getShowgroup() {
        return showgroup;
    }

    public void setShowgroup(Boolean showgroup) {
        this.showgroup = showgroup;
    }

    public DynamicObject getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(DynamicObject materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    public DynamicObjectCollection getMulgroupmaterial() {
        return mulgroupmaterial;
    }

    public void setMulgroupmaterial(DynamicObjectCollection mulgroupmaterial) {
        this.mulgroupmaterial = mulgroupmaterial;
    }

    public Set<Long> getCalcMatIds() {
        return calcMatIds;
    }

    public void setCalcMatIds(Set<Long> calcMatIds) {
        this.calcMatIds = calcMatIds;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Set<Long> getProducts() {
        return products;
    }

    public void setProducts(Set<Long> products) {
        this.products = products;
    }

    public DynamicObject getCostType() {
        return costType;
    }

    public void setCostType(DynamicObject costType) {
        this.costType = costType;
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

    public Long getAuxprop() {
        return auxprop;
    }

    public void setAuxprop(Long auxprop) {
        this.auxprop = auxprop;
    }

    public java.util.Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(java.util.Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getQueryPeriodId() {
        return queryPeriodId;
    }

    public void setQueryPeriodId(Long queryPeriodId) {
        this.queryPeriodId = queryPeriodId;
    }

    public Boolean isDateial() {
        return isDateial;
    }

    public void setDateial(Boolean isDateial) {
        this.isDateial = isDateial;
    }

    /**
     * Returns null when no cost type is set; otherwise reads the id property through getString, so
     * the id comes back as a String rather than the Long that the other id fields here use.
     */
    public String getCostTypeId() {
        return Optional.ofNullable(costType).map(s -> s.getString("id")).orElse(null);
    }

    /**
     * Boxed like the other flags, so null when setAnalogCost was never called; the setter name
     * drops the is prefix while this getter keeps it.
     */
    public Boolean isAnalogCost() {
        return isAnalogCost;
    }

    public void setAnalogCost(Boolean analogCost) {
        isAnalogCost = analogCost;
    }
}
