/*
 * Builds a run report: header fields, a set of account-org configuration entries and an ordered
 * list of step details. transfer2Dynamic converts everything into a "cad_mfgfee_report"
 * DynamicObject. logReportDetail opens a step, and logTip, logError, logStatusChange, logCheckDesc
 * and logTipMarkError all write to the most recently opened step, so a step has to be opened
 * before anything is logged into it. logError and logTipMarkError also set the report-level error
 * flag that ends up in the header. With no step open, tips and errors go into a fresh detail that
 * is not kept in the list, while status changes and check descriptions throw KDBizException.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;

/**
 * 计划导入成本计算统计实体
 */
public class PlanFeeImportReport implements Serializable {
    // 实体字段
    private Long id;
    /**
     * Header values copied unchanged into the dynamic object by transfer2Dynamic.
     */
    private String billNo;
    private Long orgId;
    private String appNum;
    private Long creator;
    private Date createTime;
    // set集合，重复添加的对象会被忽略
    private Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new HashSet<>(16);
    // list集合，正常添加
    private List<CollectReportDetail> collectReportDetails = new ArrayList<>();
    // 是否有错误
    private Boolean error = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public Set<MfgFeeReportConfig> getMfgFeeReportConfigSet() {
        return mfgFeeReportConfigSet;
    }

    public List<CollectReportDetail> getCollectReportDetails() {
        return collectReportDetails;
    }

    /**
     * Creates a new "cad_mfgfee_report" object and copies the header fields into it. It adds
     * configentry rows and stepentry rows only when the matching collection is non-empty, and each
     * step converts itself into its own row.
     */
    public DynamicObject transfer2Dynamic() {
        DynamicObject mfgFeeReport = BusinessDataServiceHelper.newDynamicObject("cad_mfgfee_report");
        mfgFeeReport.set("id", id);
        mfgFeeReport.set("billno", billNo);
        mfgFeeReport.set("org", orgId);
        mfgFeeReport.set("creator", creator);
        mfgFeeReport.set("createtime", createTime);
        mfgFeeReport.set("error", error);
        // The bill status is always written as the fixed value "C", whatever the error flag says.
        mfgFeeReport.set("billstatus", "C");
        mfgFeeReport.set("appnum", appNum);
        // 核算组织分录
        if (!mfgFeeReportConfigSet.isEmpty()) {
            DynamicObjectCollection configEntry = mfgFeeReport.getDynamicObjectCollection("configentry");
            for (MfgFeeReportConfig reportConfig : mfgFeeReportConfigSet) {
                DynamicObject config = configEntry.addNew();
                config.set("accountorg", reportConfig.getAccountOrgId());
                config.set("period", reportConfig.getPeriodId());
                config.set("accountbook", reportConfig.getAccountBook());
                config.set("srcbill", reportConfig.getSrcBill());
            }
        }
        // 步骤列表分录
        if (!collectReportDetails.isEmpty()) {
            DynamicObjectCollection stepEntry = mfgFeeReport.getDynamicObjectCollection("stepentry");
            // An index loop is used so that each step receives its position i, and stepentry rows
            // follow the order in which steps were logged.
            for (int i = 0; i < collectReportDetails.size(); i++) {
                DynamicObject dynamicObject = stepEntry.addNew();
                CollectReportDetail collectReportDetail = collectReportDetails.get(i);
                collectReportDetail.transfer2Dynamic(dynamicObject, i);
            }
        }
        return mfgFeeReport;
    }

    /**
     * Returns the last step in the list. When the list is empty it returns a new detail carrying a
     * localized message. That detail is never added to collectReportDetails, so anything logged
     * into it does not appear in transfer2Dynamic's output.
     */
    public CollectReportDetail getCurrentEntry() {
        List<CollectReportDetail> entryEntity = this.getCollectReportDetails();
        if (entryEntity != null && entryEntity.size() > 0) {
            return entryEntity.get(entryEntity.size() - 1);
        }
        return new CollectReportDetail(ResManager.loadKDString("未进入处理,报告错误", "PlanFeeImportReport_0", "macc-cad-common"));
    }

    /**
     * 记录一级信息
     *
     * @param tip
     * @param tipTag
     */
    public void logTip(String tip, String tipTag) {
        // Records a tip without touching the report's error flag.
        CollectReportDetail currentEntry = getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }

    /**
     * 记录内容，并标记为失败
     *
     * @param e        异常
     * @param errorMsg 异常信息
     */
    public void logError(Throwable e, String errorMsg) {
        CollectReportDetail currentEntry = getCurrentEntry();
        currentEntry.logError(e, errorMsg);
        // The flag is set only after the detail has recorded the error. Nothing in this class
        // clears it again except setError.
        this.error = true;
    }

    /**
     * Appends a new step. It becomes the target of every later log call until another step is
     * added.
     */
    public void logReportDetail(String step) {
        CollectReportDetail collectReportDetail = new CollectReportDetail(step);
        collectReportDetails.add(collectReportDetail);
    }

    public void logStatusChange(CollectStatus collectStatus, String tip) {
        // Unlike logTip, this throws when no step exists instead of falling back to a detached
        // entry.
        if (collectReportDetails.size() > 0) {
            CollectReportDetail collectReportDetail = collectReportDetails.get(collectReportDetails.size() - 1);
            collectReportDetail.statusChange(collectStatus, tip);
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。", "PlanFeeImportReport_1", "macc-cad-common"));
        }
    }

    public void logCheckDesc(String checkDesc) {
        // Same guard and the same error message as logStatusChange.
        if (collectReportDetails.size() > 0) {
            CollectReportDetail collectReportDetail = collectReportDetails.get(collectReportDetails.size() - 1);
            collectReportDetail.logCheckDesc(checkDesc);
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。", "PlanFeeImportReport_1", "macc-cad-common"));
        }
    }

    /**
     * 记录提示信息，并标记为有错，不停止继续报告
     *
     * @param tip
     * @param tipTag
     */
    public void logTipMarkError(String tip, String tipTag) {
        // Sets the flag before logging, so the report is marked as failed even if the step's own
        // logTip throws.
        this.error = true;
        CollectReportDetail currentEntry = getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }
}
