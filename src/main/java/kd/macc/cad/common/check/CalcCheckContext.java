/*
 * Carries the parameters and tallies of one accounting-check task between steps: task identity,
 * scope (organisation, cost account, cost type, period, currency, cost centers, manufacturing
 * organisations), check parameters, and outcome counters. Every method is a plain getter or
 * setter, with no validation or derived values. Most id and counter fields start at 0L, but taskId
 * and manuOrgId start as null and checkItemIdSet starts as null. continueExecute starts true. The
 * collection getters return the stored objects themselves, so changes made through them reach
 * every holder of this context.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

import net.sf.json.JSONObject;

public class CalcCheckContext implements Serializable {

    /**
     * 全局Id，作为核算检查的全局上下文Id
     */
    private Long globalId = 0L;

    /***
     * 任务类型
     */
    private String taskType;
    /**
     * 核算检查任务Id
     */
    private Long taskId;
    /**
     * 核算检查任务名称
     */
    private String taskName;
    /**
     * 核算检查任务描述
     */
    private String taskDesc;
    /**
     * 核算检查任务单据
     */
    private DynamicObject checkTask = null;

    /**
     * 本次执行任务的检查项集合
     */
    private Set<Long> checkItemIdSet = null;

    /**
     * 检查参数
     */
    private JSONObject checkParamJs = new JSONObject();

    /**
     * 检查参数 map版
     */
    private Map<String, Object> params = new HashMap<>(16);

    /**
     * 存储检查结果Id
     */
    private Long checkResultId = 0L;

    /**
     * 检查不通过数量
     */
    private Long failCount = 0L;

    /**
     * 提醒数量
     */
    private Long remindCount = 0L;

    /**
     * 成本核算类型Id，任务所属的核算下的成本核算类型
     */
    private Long costTypeId = 0L;

    /**
     * 组织Id，任务所属的组织
     */
    private Long orgId = 0L;

    /*
     * 制造组织id
     * */
    private Long manuOrgId;

    /**
     * 成本账簿Id，任务所属的成本账簿Id
     */
    private Long costAccountId = 0L;

    /**
     * 成本中心，待检查任务参与本次检查的成本中心
     */
    private List<Long> costCenterIds = new ArrayList<>(10);
    /**
     * 制造组织,分多个制造组织入参
     */
    private Set<Long> manuOrgIds = new HashSet<>(16);
    /**
     * 成本会计期间，任务所属的成本会计期间
     */
    private Long periodId = 0L;
    /**
     * 是否执行核算检查
     */
    private boolean continueExecute = true;

    /**
     * 币别Id
     */
    private Long currencyId = 0L;

    /**
     * 核算期间开始日期
     */
    private Date periodStartDate = null;

    /**
     * 核算期间截止日期
     */
    private Date periodEndDate = null;

    /**
     * 执行模式
     */
    private int checkMode;

    /***
     * 应用编码
     */
    private String appNum;

    /**
     * 本次核算检查未通过的记录标识
     */
    private Set<String> failProductKeycols = new HashSet<>(10);

    /**
     * Null until setCheckItemIdSet is called, unlike the other collections, which start empty, so
     * callers must check for null.
     */
    public Set<Long> getCheckItemIdSet() {
        return checkItemIdSet;
    }

    public void setCheckItemIdSet(Set<Long> checkItemIdSet) {
        this.checkItemIdSet = checkItemIdSet;
    }

    /**
     * Starts true, and nothing in this class sets it back once a caller clears it with
     * setContinueExecute(false).
     */
    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    /**
     * Kept apart from params, so writing one form of the check parameters does not update the
     * other.
     */
    public JSONObject getCheckParamJs() {
        return checkParamJs;
    }

    /**
     * Replaces the default empty JSONObject. Passing null makes getCheckParamJs return null
     * afterwards.
     */
    public void setCheckParamJs(JSONObject checkParamJs) {
        this.checkParamJs = checkParamJs;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public DynamicObject getCheckTask() {
        return checkTask;
    }

    public void setCheckTask(DynamicObject checkTask) {
        this.checkTask = checkTask;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    /**
     * Starts at 0L and only changes through setFailCount. There is no increment helper, so callers
     * must read the value, add to it and set it back.
     */
    public Long getFailCount() {
        return failCount;
    }

    public void setFailCount(Long failCount) {
        this.failCount = failCount;
    }

    public Long getRemindCount() {
        return remindCount;
    }

    public void setRemindCount(Long remindCount) {
        this.remindCount = remindCount;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Has no default, so this returns null until setTaskId is called, while orgId and the other
     * ids return 0L.
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Returns the stored list, so adding ids through it widens this context's cost-center scope
     * directly.
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * There is no setter for params, so the only way to fill it is through the map returned here.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public Long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public int getCheckMode() {
        return checkMode;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * Stored apart from manuOrgIds. Setting one does not add to or clear the other, and this one
     * starts as null while the set starts empty.
     */
    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    /**
     * Stores the given list itself in place of the default, so the caller's list and this context
     * share later changes.
     */
    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    /**
     * Returns the stored set, which starts empty, so callers can add the keys of failing records
     * to it directly.
     */
    public Set<String> getFailProductKeycols() {
        return failProductKeycols;
    }

    public void setFailProductKeycols(Set<String> failProductKeycols) {
        this.failProductKeycols = failProductKeycols;
    }
}
