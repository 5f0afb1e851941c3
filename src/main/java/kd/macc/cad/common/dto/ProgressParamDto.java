/*
 * Holds the settings of one progress bar run as a Serializable bean: the current operation text, a
 * completed count, a total, a unit, an optional duration, and success and error texts. Every
 * numeric field is a boxed Integer that stays null until set.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 进度条运行参数，字段初始均为 null。
 */
public class ProgressParamDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 当前操作内容 */
    private String opContent;
    /** 已完成数 */
    private Integer complete;
    /** 总数 */
    private Integer total;
    /** 单位 */
    private String unit;
    /** 持续时间，null 表示不限 */
    private Integer durationTimes;
    /** 错误信息 */
    private String error;
    /** 成功信息 */
    private String success;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    /**
     * Returns a boxed value that is null until set. Code that unboxes complete or total, for
     * example to compare them, must check for null first.
     */
    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Integer getDurationTimes() {
        return durationTimes;
    }

    public void setDurationTimes(Integer durationTimes) {
        this.durationTimes = durationTimes;
    }

    /**
     * error and success are separate fields, and nothing here stops both from being set at once.
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
