/*
 * Holds one check result line: a cost center id and a manufacturing organisation id, both
 * defaulting to 0L, plus the result text. setCheckDetailResult cuts the text to at most 250
 * characters, while setCheckDetailResultNotCut stores it unchanged.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;

/**
 * 核算检查数据包装类，用于存储检查结果
 */
public class CalcCheckDetailResultInfo implements Serializable {
    /**
     * 成本中心
     */
    private Long costCenter = 0L;
    /**
     * 制造组织
     */
    private Long manuOrg = 0L;
    /**
     * 核算检查的结果
     */
    private String checkDetailResult;

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public Long getManuOrg(){
        return manuOrg;
    }

    public void setManuOrg(Long manuOrg){
        this.manuOrg = manuOrg;
    }

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        // A 300-character text keeps characters 0 to 249, while null or text of 250 characters or
        // fewer is stored as given.
        if(checkDetailResult != null && checkDetailResult.length() > 250){
            checkDetailResult = checkDetailResult.substring(0, 250);
        }

        this.checkDetailResult = checkDetailResult;
    }
    /**
     * Stores the text at full length, skipping the 250-character cut.
     */
    public void setCheckDetailResultNotCut(String checkDetailResult) {

        this.checkDetailResult = checkDetailResult;
    }
}
