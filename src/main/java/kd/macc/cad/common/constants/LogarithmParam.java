/*
 * Holds the inputs of one calculation as a Serializable bean: org, cost account book and plan
 * scheme ids, a date range, and filter collections such as business orgs, cost centers, bill
 * types, entry ids and calculation dimension ids, plus a few display flags. Some collections start
 * empty and can be added to at once. calcDimensionIds, biztypes and costCentersourceTypeDataMap
 * start null and must be set before use. Because the class is Serializable, any collection or
 * value handed to its setters is written along with it and must itself be serializable, or
 * serialization fails.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用于记录获取对数的计算参数
 */
public class LogarithmParam implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable after compatible changes to the
     * field list; changing it makes older serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 9149754060415607535L;

    private Long orgId; // 核算组织
    private Long costaccountId; // 成本核算账簿
    private Long planSchemeId; // 计划方案
    /**
     * Starts as an empty ArrayList with capacity 10, so callers can add to getBizorgIds() without
     * a setter. setBizorgIds(null) replaces it, and later adds then fail.
     */
    private List<Long> bizorgIds = new ArrayList<>(10);
    private Date startDate;// 存货期初

    private Date endDate;// 存货期末

    private String appnum;

    private List<Long> costCenterIds = new ArrayList<>(10);

    private Set<String> billTypes = new HashSet<>(10);

    /**
     * The wrapper defaults to false, yet setIsWareHousePoint accepts null, after which unboxing
     * the getter's result throws.
     */
    private Boolean isWareHousePoint = false;// 是否按关账点数据过滤


    //用来过滤的values字段
    private Set<Long> entryIds = new HashSet<>(16);

    //计算维度
    private Set<Long> calcDimensionIds = null;

    /**
     * Unlike billTypes, biztypes has no default set and stays null until setBiztypes is called.
     */
    private Set<String> biztypes = null;

    private Long projectId;



    private Map<String, Set<Long>> costCentersourceTypeDataMap = null;

    private boolean showdiffonly = false;

    private boolean showBizOrg = false;

    /**
     * Defaults to the String "0"; the class places no limit on which values may be set.
     */
    private String entryIdSearchType = "0";

    public Boolean getIsWareHousePoint() {
        return isWareHousePoint;
    }

    public void setIsWareHousePoint(Boolean isWareHousePoint) {
        this.isWareHousePoint = isWareHousePoint;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getBizorgIds() {
        return bizorgIds;
    }

    public void setBizorgIds(List<Long> bizorgIds) {
        this.bizorgIds = bizorgIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getPlanSchemeId() {
        return planSchemeId;
    }

    public void setPlanSchemeId(Long planSchemeId) {
        this.planSchemeId = planSchemeId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * No setter exists for entryIds, so the only way to fill it is to add to the set this getter
     * returns.
     */
    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public Set<Long> getCalcDimensionIds() { return calcDimensionIds; }

    public void setCalcDimensionIds(Set<Long> calcDimensionIds) { this.calcDimensionIds = calcDimensionIds; }

    public Map<String, Set<Long>> getCostCentersourceTypeDataMap() {
        return costCentersourceTypeDataMap;
    }

    public void setCostCentersourceTypeDataMap(Map<String, Set<Long>> costCentersourceTypeDataMap) {
        this.costCentersourceTypeDataMap = costCentersourceTypeDataMap;
    }

    public Set<String> getBillTypes() {
        return billTypes;
    }

    public void setBillTypes(Set<String> billTypes) {
        this.billTypes = billTypes;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public boolean isShowBizOrg() {
        return showBizOrg;
    }

    public void setShowBizOrg(boolean showBizOrg) {
        this.showBizOrg = showBizOrg;
    }

    public String getEntryIdSearchType() {
        return entryIdSearchType;
    }

    public void setEntryIdSearchType(String entryIdSearchType) {
        this.entryIdSearchType = entryIdSearchType;
    }

	public Set<String> getBiztypes() {
		return biztypes;
	}

	public void setBiztypes(Set<String> biztypes) {
		this.biztypes = biztypes;
	}

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
