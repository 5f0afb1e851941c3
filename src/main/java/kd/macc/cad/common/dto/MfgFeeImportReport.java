/*
 * Collects the outcome of one fee import into a report: config rows, an ordered list of step
 * records, difference records, failure reasons per bill and an error flag. A caller opens a step
 * with logReportDetail; logTip, logError, logStatusChange, logCheckDesc and logTipMarkError then
 * act on the most recently opened step. logStatusChange and logCheckDesc throw KDBizException when
 * no step exists, whereas logTip, logError and logTipMarkError fall back to a new detail that is
 * not added to the list. transfer2Dynamic turns the whole report into a cad_mfgfee_report object
 * with config, step and difference entries.
 */
package kd.macc.cad.common.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;

/**
 * @description:界面引入费用引入操作报告
 */
public class MfgFeeImportReport implements Serializable {

    private Long id;                                                    //报告id
    private String billNo;                                              //报告编号
    private Long orgId;                                                 //组织
    private String appNum;                                              //应用编码
    private Long creator;                                               //创建人
    private Date createTime;                                            //创建时间
    /**
     * Duplicate configs collapse into one by MfgFeeReportConfig equality, which compares all four
     * fields.
     */
    private Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new HashSet<>(16);  //配置参数
    /**
     * The order of addition is the step order; the last element is the current step.
     */
    private List<CollectReportDetail> collectReportDetails = new ArrayList<>();   //归集过程记录
    /**
     * Sorted in place by transfer2Dynamic.
     */
    private List<CollectDiff> collectDiffs = Lists.newArrayListWithExpectedSize(128);//差异数据记录
    /**
     * Public and also returned by getBillNoReasonMap, so callers can write to it directly or
     * through logErrorMsg.
     */
    public Map<String,String> billNoReasonMap = Maps.newHashMapWithExpectedSize(128);//引入失败的单据及原因
    private Boolean error = false;                                      //是否异常

    public MfgFeeImportReport(){
    }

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

    /**
     * Returns the live set; adding to it is how configs reach the saved report.
     */
    public Set<MfgFeeReportConfig> getMfgFeeReportConfigSet() {
        return mfgFeeReportConfigSet;
    }

    public List<CollectReportDetail> getCollectReportDetails() {
        return collectReportDetails;
    }

    /**
     * A live list; callers add difference records to it here.
     */
    public List<CollectDiff> getCollectDiffs() {
        return collectDiffs;
    }

    /**
     * Builds a fresh report object; billstatus is always written as "C", and id, creator and
     * createTime are copied as they stand, possibly null.
     */
    public DynamicObject transfer2Dynamic(){
        DynamicObject mfgFeeReport = BusinessDataServiceHelper.newDynamicObject("cad_mfgfee_report");
        mfgFeeReport.set("id", this.id);
        mfgFeeReport.set("billno", this.billNo);
        mfgFeeReport.set("org", this.orgId);
        mfgFeeReport.set("creator", this.creator);
        mfgFeeReport.set("createtime", this.createTime);
        mfgFeeReport.set("error", this.error);
        mfgFeeReport.set("billstatus", "C");
        mfgFeeReport.set("appnum", this.appNum);

        // Config rows follow HashSet iteration order, not the order in which they were added.
        if(!this.mfgFeeReportConfigSet.isEmpty()){
            DynamicObjectCollection configEntry = mfgFeeReport.getDynamicObjectCollection("configentry");
            for(MfgFeeReportConfig reportConfig : this.mfgFeeReportConfigSet){
                DynamicObject config = configEntry.addNew();
                config.set("accountorg", reportConfig.getAccountOrgId());
                config.set("period", reportConfig.getPeriodId());
                config.set("accountbook", reportConfig.getAccountBook());
                config.set("srcbill", reportConfig.getSrcBill());
            }
        }
        if(!this.collectReportDetails.isEmpty()){
            DynamicObjectCollection stepEntry = mfgFeeReport.getDynamicObjectCollection("stepentry");
            // Each step row gets its list index as seq, so numbering starts at 0.
            for(int i = 0; i < this.collectReportDetails.size(); i++){
                DynamicObject dynamicObject = stepEntry.addNew();
                CollectReportDetail collectReportDetail = this.collectReportDetails.get(i);
                collectReportDetail.transfer2Dynamic(dynamicObject, i);
            }
        }
        if(!this.collectDiffs.isEmpty()){
            DynamicObjectCollection diffEntity = mfgFeeReport.getDynamicObjectCollection("diffentry");
            // Reorders the report's own list by bill number, then seq, before writing, so row
            // index i reflects that sorted order; a null bill number makes the comparator throw
            // NullPointerException.
            this.collectDiffs.sort(Comparator.comparing(CollectDiff::getBillNo).thenComparing(CollectDiff::getSeq));
            for(int i = 0; i < this.collectDiffs.size(); i++){
                DynamicObject colDiff = diffEntity.addNew();
                CollectDiff collectDiff = this.collectDiffs.get(i);
                collectDiff.transfer2MfgDynamic(colDiff, i);
            }
        }

        return mfgFeeReport;
    }

    /**
     * Fills an existing report object without touching its header fields. Entries are appended
     * after any rows it already has, so calling this twice on one object writes every row twice.
     */
    public DynamicObject transfer2Dynamic(DynamicObject mfgFeeReport){
        if(!this.mfgFeeReportConfigSet.isEmpty()){
            DynamicObjectCollection configEntry = mfgFeeReport.getDynamicObjectCollection("configentry");
            for(MfgFeeReportConfig reportConfig : this.mfgFeeReportConfigSet){
                DynamicObject config = configEntry.addNew();
                config.set("accountorg", reportConfig.getAccountOrgId());
                config.set("period", reportConfig.getPeriodId());
                config.set("accountbook", reportConfig.getAccountBook());
                config.set("srcbill", reportConfig.getSrcBill());
            }
        }
        if(!this.collectReportDetails.isEmpty()){
            DynamicObjectCollection stepEntry = mfgFeeReport.getDynamicObjectCollection("stepentry");
            for(int i = 0; i < this.collectReportDetails.size(); i++){
                DynamicObject dynamicObject = stepEntry.addNew();
                CollectReportDetail collectReportDetail = this.collectReportDetails.get(i);
                collectReportDetail.transfer2Dynamic(dynamicObject, i);
            }
        }
        if(!this.collectDiffs.isEmpty()){
            DynamicObjectCollection diffEntity = mfgFeeReport.getDynamicObjectCollection("diffentry");
            this.collectDiffs.sort(Comparator.comparing(CollectDiff::getBillNo).thenComparing(CollectDiff::getSeq));
            for(int i = 0; i < this.collectDiffs.size(); i++){
                DynamicObject colDiff = diffEntity.addNew();
                CollectDiff collectDiff = this.collectDiffs.get(i);
                collectDiff.transfer2MfgDynamic(colDiff, i);
            }
        }

        return mfgFeeReport;
    }


    public Map<String, String> getBillNoReasonMap() {
        return billNoReasonMap;
    }

    /**
     * With no step yet, returns a new detail named with an error text; it is not stored, so
     * anything logged to it is dropped when transfer2Dynamic runs.
     */
    public CollectReportDetail getCurrentEntry() {
        List<CollectReportDetail> entryEntity = getCollectReportDetails();
        if (entryEntity != null && entryEntity.size() > 0) {
            return entryEntity.get(entryEntity.size() - 1);
        }
        return new CollectReportDetail(ResManager.loadKDString("未进入处理，报告错误。","MfgFeeImportReport_0", "macc-cad-common"));
    }

    /**
     * 提示信息
     * @param tip
     * @param tipTag
     */
    public void  logTip(String tip,String tipTag){
        CollectReportDetail currentEntry = getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }

    /**
     * 记录异常
     * @param e
     * @param errorMsg
     */
    public void logError(Throwable e, String errorMsg){
        // The error flag is set even when no step exists and the detail is discarded.
        CollectReportDetail currentEntry = getCurrentEntry();
        currentEntry.logError(e, errorMsg);
        this.error = true;
    }

    /**
     * 记录每步
     * @param step
     */
    public void logReportDetail(String step){
        // The new step starts in DOING with its start time taken now, and it becomes the current
        // step for later log calls.
        CollectReportDetail collectReportDetail = new CollectReportDetail(step);
        this.collectReportDetails.add(collectReportDetail);
    }

    /**
     * 记录步骤执行状态操作
     * @param collectStatus
     * @param tip
     */
    public void logStatusChange(CollectStatus collectStatus, String tip){
        // Only the first status change on a step applies, as CollectReportDetail.statusChange
        // ignores later ones.
        if(this.collectReportDetails.size() > 0) {
            CollectReportDetail collectReportDetail = this.collectReportDetails.get(this.collectReportDetails.size() - 1);
            collectReportDetail.statusChange(collectStatus, tip);
        }else{
            throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。","MfgFeeImportReport_1", "macc-cad-common"));
        }
    }

    /**
     * 添加错误数据
     * @param key
     * @param msg
     */
    public void logErrorMsg(String key, String msg) {
        // Entries with an empty key or an empty message are dropped.
        if(StringUtils.isEmpty(key) || StringUtils.isEmpty(msg)){
            return;
        }
        // Repeated failures for one bill are joined with a full-width semicolon; e.g. "a" then "b"
        // for key B1 give "a；b".
        if (this.billNoReasonMap.containsKey(key)) {
            String errorMsg = this.billNoReasonMap.get(key);
            String allMsg = errorMsg.concat("；").concat(msg);
            this.billNoReasonMap.put(key, allMsg);
        } else {
            this.billNoReasonMap.put(key,msg);
        }
    }

    /**
     * 存储检查说明
     * @param checkDesc
     */
    public void logCheckDesc(String checkDesc){
        // Marks the current step SUCCESS with a fresh end time, even if statusChange has already
        // run.
        if(this.collectReportDetails.size() > 0){
            CollectReportDetail collectReportDetail = this.collectReportDetails.get(this.collectReportDetails.size() - 1);
            collectReportDetail.logCheckDesc(checkDesc);
        }else{
            throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。","MfgFeeImportReport_1", "macc-cad-common"));
        }
    }

    /**
     * 提示信息， 标记错误
     * @param tip
     * @param tipTag
     */
    public void logTipMarkError(String tip, String tipTag){
        // Sets the flag before logging, so it holds even when the tip lands on a discarded detail.
        this.error = true;
        CollectReportDetail currentEntry = getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }


}
