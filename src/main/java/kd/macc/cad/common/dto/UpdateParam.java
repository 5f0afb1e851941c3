/*
 * Carries the inputs of one basic-information update run as a plain serializable holder: cost
 * types, update scope, a mode string, check items, task and page identity, scheme flags and the id
 * collections those schemes use. It holds no logic of its own. Each private field is reached
 * through one getter and one setter, and nothing is checked or defaulted on the way in, so a field
 * that was never set reads back as null.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * 成本核算参数——分录行'更新基础信息范围'字段对应参数
 */
public class UpdateParam implements Serializable{
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 4386318401410096495L;
    /**
     * Not marked transient, so default serialization writes the request context together with the
     * other fields.
     */
    private RequestContext rc;
    /**
     * 源成本类型
     */
    private Long srcCostTypeId;
    /**
     * 目标成本类型
     */
    private Long tarCostTypeId;
    /**
     * 是否全量更新
     */
    private Boolean isAllUpdate;
    /**
     * 选择的标识字段
     */
    private Set<Long> keyColIds;
    /**
     * 生效时间
     */
    private Long effectTime;
    /**
     * 操作模式：校验或更新
     */
    private String opMode;
    /**
     * 方案校验项
     */
    private Set<Long> checkItemIds;
    /**
     * 任务
     */
    private Long taskId;
    /**
     * pageId
     */
    private String pageId;
    /**
     * 待更新的单据id，仅用于单据更新
     */
    private List<Long> updateBillIds;
    /**
     * 标识是否采用快速更新
     */
    private Boolean quickUpdateFlag;
    /**
     * 标识是否采用外购件更新方案
     */
    private Boolean isPurMat;
    /**
     * 标识是否采用链路更新方案
     */
    private Boolean isTrackUpdate;
    /**
     * 标识是否采用自定义项可配置更新方案
     */
    private Boolean isConfigUpdate;

    /**
     * 外购更新方案-外购件基础资料集合
     */
    private Set<Long> purOutIds;
    /**
     * 委外方案-核算资源和资源费率
     */
    private Set<Long> resourceRateIds;
    /**
     * 委外方案-外部资源和资源费率
     */
    private Set<Long> resourceOutIds;
    /**
     * 来源单据Id
     */
    private List<Long> sourceBillIds;

    // region getterSetter
    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public RequestContext getRc() {
        return this.rc;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public Long getSrcCostTypeId() {
        return this.srcCostTypeId;
    }

    public void setTarCostTypeId(Long tarCostTypeId) {
        this.tarCostTypeId = tarCostTypeId;
    }

    public Long getTarCostTypeId() {
        return this.tarCostTypeId;
    }

    /**
     * Takes a Boolean object, so null is a third state besides true and false; a caller that
     * unboxes getIsAllUpdate() into boolean gets a NullPointerException when nothing was set.
     */
    public void setIsAllUpdate(Boolean isAllUpdate) {
        this.isAllUpdate = isAllUpdate;
    }

    public Boolean getIsAllUpdate() {
        return this.isAllUpdate;
    }

    /**
     * Stores the caller's set itself, not a copy, so later changes to that set show through
     * getKeyColIds and the reverse.
     */
    public void setKeyColIds(Set<Long> keyColIds) {
        this.keyColIds = keyColIds;
    }

    public Set<Long> getKeyColIds() {
        return this.keyColIds;
    }

    public void setEffectTime(Long effectTime) {
        this.effectTime = effectTime;
    }

    public Long getEffectTime() {
        return this.effectTime;
    }

    /**
     * Any string is accepted; nothing here restricts the value to a check mode or an update mode.
     */
    public void setOpMode(String opMode) {
        this.opMode = opMode;
    }

    public String getOpMode() {
        return this.opMode;
    }

    public void setCheckItemIds(Set<Long> checkItemIds) {
        this.checkItemIds = checkItemIds;
    }

    public Set<Long> getCheckItemIds() {
        return this.checkItemIds;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskId() {
        return this.taskId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return this.pageId;
    }

    /**
     * This setter is spelled setUpdatBillIds while the getter is getUpdateBillIds; callers must
     * use this exact name to fill the field that getUpdateBillIds returns.
     */
    public void setUpdatBillIds(List<Long> updateBillIds) {
        this.updateBillIds = updateBillIds;
    }

    public List<Long> getUpdateBillIds() {
        return this.updateBillIds;
    }

    /**
     * Like the other Boolean flags here, this one has no default; when it may be unset, test it
     * with Boolean.TRUE.equals(...) rather than unboxing it.
     */
    public void setQuickUpdateFlag(Boolean quickUpdateFlag) {
        this.quickUpdateFlag = quickUpdateFlag;
    }

    public Boolean getQuickUpdateFlag() {
        return this.quickUpdateFlag;
    }

    public void setIsPurMat(Boolean isPurMat) {
        this.isPurMat = isPurMat;
    }

    public Boolean getIsPurMat() {
        return isPurMat;
    }

    public void setIsTrackUpdate(Boolean isTrackUpdate) {
        this.isTrackUpdate = isTrackUpdate;
    }

    public Boolean getIsTrackUpdate() {
        return isTrackUpdate;
    }

    public void setIsConfigUpdate(Boolean isConfigUpdate) {
        this.isConfigUpdate = isConfigUpdate;
    }

    public Boolean getIsConfigUpdate() {
        return isConfigUpdate;
    }

    /**
     * Like the other collection setters, this keeps the given reference; a null passed here stays
     * null on read.
     */
    public void setPurOutIds(Set<Long> purOutIds) {
        this.purOutIds = purOutIds;
    }

    public Set<Long> getPurOutIds() {
        return purOutIds;
    }

    public void setResourceRateIds(Set<Long> resourceRateIds) {
        this.resourceRateIds = resourceRateIds;
    }

    public Set<Long> getResourceRateIds() {
        return resourceRateIds;
    }

    public void setResourceOutIds(Set<Long> resourceOutIds) {
        this.resourceOutIds = resourceOutIds;
    }

    public Set<Long> getResourceOutIds() {
        return resourceOutIds;
    }

    public void setSourceBillIds(List<Long> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }

    public List<Long> getSourceBillIds() {
        return sourceBillIds;
    }
    // endregion
}
