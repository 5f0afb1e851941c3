/*
 * Records one step of a collection run. The constructor stamps the start time and sets status
 * DOING. Later, statusChange, logCheckDesc or logError stamp an end time and a final status, while
 * logTip adds detail text. transfer2Dynamic copies the step into a report row, cutting text to
 * fixed lengths and deriving the elapsed time. The canChange flag lets only the first statusChange
 * take effect, but logError and logCheckDesc overwrite the status whenever they are called.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * @description:拉取结果报告，返回调用下一步再记录
 */
public class CollectReportDetail implements Serializable {

    private Long id;
    private int seq;                                //顺序
    private String step = "";                       //步骤
    private Date startTime;                         //开始时间
    private Date endTime;                           //结束时间
    private String status;                          //报告结果
    private String checkDesc = "";                  //检查汇总说明
    private String tip = "";                        //拉取数据简报
    /**
     * Only logTip appends to this builder; logError replaces it with a fresh one holding just the
     * stack trace.
     */
    private StringBuilder tipTag = new StringBuilder();   //拉取数据详情
    /**
     * True from construction until the first statusChange, then false from then on; nothing sets
     * it back.
     */
    private boolean canChange;                      //结束状态变更状态

    /**
     * Starts in DOING with no end time, so transfer2Dynamic writes no costime until one of the
     * finishing methods runs.
     */
    public CollectReportDetail(String step){
        this.step = step;
        this.startTime = TimeServiceHelper.now();
        canChange = true;
        this.status = CollectStatus.DOING.getKey();
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCheckDesc() {
        // StringUtils.substring keeps at most the first 200 characters and returns null for a null
        // value, so passing null to the setter yields null here.
        return StringUtils.substring(checkDesc, 0, 200);
    }

    public void setCheckDesc(String checkDesc) {
        this.checkDesc = checkDesc;
    }

    public String getTip() {
        return StringUtils.substring(tip,0,200);
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getStep() {
        return StringUtils.substring(step,0,50);
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTipTag() {
        // Caps the detail text at 2,000,000 characters when it is read.
        return StringUtils.substring(tipTag.toString(),0,2000000);
    }

    /**
     * Only the first call applies; later calls change neither the status, the tip nor the end
     * time.
     */
    public void statusChange(CollectStatus collectStatus,String tip){
        if(canChange){
            this.endTime = TimeServiceHelper.now();
            this.status = collectStatus.getKey();
            this.tip = tip;
            canChange = false;
        }
    }

    /**
     * Ignores canChange and leaves it as it is, so a failure recorded after statusChange still
     * turns the status to FAILURE, and if no statusChange ran before, a later one can overwrite
     * the failure.
     */
    public void logError(Throwable e, String msg) {
        this.endTime = TimeServiceHelper.now();
        this.status = CollectStatus.FAILURE.getKey() ;
        this.tip = msg ;
        this.tipTag=new StringBuilder();
        tipTag.append(ExceptionUtils.getStackTrace(e));
    }

    public void logTip(String tip,String tipTag){
        // Keeps the first non-blank tip, while every detail is appended after a newline; e.g.
        // logTip("a","x") then logTip("b","y") leaves tip "a" and tipTag "\nx\ny".
        if(StringUtils.isBlank(this.tip)){
            this.tip = tip;
        }
        this.tipTag = this.tipTag.append("\n").append(tipTag);
    }

    /**
     * Like logError, this bypasses canChange and sets SUCCESS with a new end time.
     */
    public void logCheckDesc(String checkDesc){
        this.checkDesc = checkDesc;
        this.endTime = TimeServiceHelper.now();
        this.status = CollectStatus.SUCCESS.getKey();
    }

    /**
     * Row order comes from the seq argument, not from the seq field.
     */
    public DynamicObject transfer2Dynamic(DynamicObject reportDetail, int seq){
        reportDetail.set("seq",seq);                           //顺序
        reportDetail.set("step", getStep());                         //步骤
        reportDetail.set("result", getStatus());                    //结果
        if(getEndTime() != null){
            // Elapsed milliseconds; e.g. a start of 1,000 and an end of 3,500 give 2,500.
            reportDetail.set("costime", getEndTime().getTime() - getStartTime().getTime());
        }
        reportDetail.set("checkdesc", getCheckDesc());
        reportDetail.set("tip", getTip());
        reportDetail.set("tip_tag", getTipTag());
        return reportDetail;
    }

}
