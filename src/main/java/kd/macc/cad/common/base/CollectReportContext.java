/*
 * Holds the state of one collect-report run: a report that is created on first use, a
 * single-selection flag, a validation flag, and two maps of messages keyed by bill number.
 * logErrorMsg and logSuggestMsg add to those maps, joining repeat messages under one key. The
 * getters hand back the same map objects, so every caller reads and writes shared state.
 */
package kd.macc.cad.common.base;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.id.ID;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.macc.cad.common.dto.CollectReport;

public class CollectReportContext {
    /**
     * 核算报表
     */
    private CollectReport collectReport;
    /**
     * 是否单个选中
     */
    private boolean singleSelected = false;
    /**
     * 单据校验是否通过
     */
    private boolean isValidate = false;

    /**
     * 错误信息，key=收集报表单据编码
     */
    public Map<String, String> billNoReasonMap = Maps.newHashMapWithExpectedSize(8);

    /**
     * 校验提示信息
     */
    public Map<String, String> billNoSuggestMap = Maps.newHashMapWithExpectedSize(8);

    /**
     * The first call builds the report with a generated global long id, a generated string bill
     * number and status "A". Later calls return that same object, so all callers share one report.
     */
    public CollectReport getCollectReport(){
        if(collectReport == null){
            collectReport = new CollectReport();
            collectReport.setId(DBServiceHelper.genGlobalLongId());
            collectReport.setBillNo(ID.genStringId());
            collectReport.setBillStatus("A");
        }
        return collectReport;
    }

    /**
     * Returns the map that logErrorMsg fills, not a copy, so a caller's changes show up here.
     */
    public Map<String, String> getErrorInfMap(){
        return this.billNoReasonMap;
    }

    /**
     * Skips the call when StringUtils.isEmpty holds for the key or the text. Repeat keys are
     * joined with a full-width semicolon, so logging "a" and then "b" under one key stores "a；b".
     */
    public void logSuggestMsg(String key, String suggest){
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(suggest)) {
            return;
        }
        if(this.billNoSuggestMap.containsKey(key)){
            String suggestMsg = this.billNoSuggestMap.get(key);
            String allSuggest = suggestMsg.concat("；").concat(suggest);
            this.billNoSuggestMap.put(key, allSuggest);
        }else {
            this.billNoSuggestMap.put(key, suggest);
        }
    }

    public Map<String, String> getBillNoSuggestMap(){
        return this.billNoSuggestMap;
    }


    /**
     * Works like logSuggestMsg but writes to billNoReasonMap. A key that is already present gets
     * the new message appended after a full-width semicolon, and empty input is ignored.
     */
    public void logErrorMsg(String key, String msg){
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(msg)) {
            return;
        }
        if(this.billNoReasonMap.containsKey(key)){
            String errorMsg = this.billNoReasonMap.get(key);
            String allMsg = errorMsg.concat("；").concat(msg);
            this.billNoReasonMap.put(key, allMsg);
        }else {
            this.billNoReasonMap.put(key, msg);
        }
    }

    public boolean isSingleSelected(){
        return singleSelected;
    }

    public void setSingleSelected(boolean singleSelected){
        this.singleSelected = singleSelected;
    }

    public boolean isValidate() {
        return isValidate;
    }

    public void setValidate(boolean validate) {
        isValidate = validate;
    }
}
