/*
 * Holds the outcome of one check item as a Serializable bean. A new instance counts as passed, has
 * item id 0 and an empty detail list. A checker sets the level, result text and suggestion, and
 * sets pass to false when the item fails.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单个检查项的上下文：检查项信息及其检查结果。
 */
public class SingleCalcCheckContext implements Serializable {

    /**
     * 检查项Id
     */
    private Long itemId = 0L;
    /**
     * 检查项名称
     */
    private String itemName;
    /**
     * 是否检查通过
     */
    private boolean pass = true;
    /**
     * 检查项完成后推进的任务进度
     */
    private int unitProcess;
    /**
     * 检查等级："1" 提醒，"2" 不通过
     */
    private String checkLevel;
    /**
     * 检查结果
     */
    private String checkResult;
    /**
     * 后续处理意见
     */
    private String itemOpSuggest;
    /**
     * 检查结果明细
     */
    private List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(10);

    /**
     * Defaults to 0L rather than null, but setItemId can still store null.
     */
    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean isPass() {
        return pass;
    }

    /**
     * pass starts as true, so an item on which setPass(false) is never called counts as passed.
     */
    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public int getUnitProcess() {
        return unitProcess;
    }

    /**
     * unitProcess is a primitive int that starts at 0, so an item that never sets it adds no
     * progress.
     */
    public void setUnitProcess(int unitProcess) {
        this.unitProcess = unitProcess;
    }

    public String getCheckLevel() {
        return checkLevel;
    }

    public void setCheckLevel(String checkLevel) {
        this.checkLevel = checkLevel;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getItemOpSuggest() {
        return itemOpSuggest;
    }

    public void setItemOpSuggest(String itemOpSuggest) {
        this.itemOpSuggest = itemOpSuggest;
    }

    /**
     * Returns the list object itself, so callers add detail rows by adding to it. There is no
     * setter, so the list is never null.
     */
    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
