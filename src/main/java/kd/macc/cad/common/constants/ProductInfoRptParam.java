/*
 * Serializable parameter bean for a product report query. Callers fill in the organisation, cost
 * account, currency, period range, filters and options through setters, and consumers read them
 * back through getters. No method validates or copies anything, so unset object fields stay null,
 * the int precision stays 0 and the boolean flag stays false.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ProductInfoRptParam implements Serializable {

	/**
	 * The fixed serialVersionUID keeps serialized instances readable after compatible changes to
	 * the class; changing it makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = -5724734889085503841L;

	private Long orgId; // 核算组织 pkid

	private Long costAccountId; // 成本账簿 pkid

	private List<Long> manuOrgIds; // 生产组织 pkids

	private List<Long> costCenterIds; // 成本中心 pkids

	private Long currencyId;

	/**
	 * Because this is a primitive, an instance that is never given a precision reports 0 rather
	 * than null.
	 */
	private int amtPrecision;// 金额精度

	/**
	 * startPeriodId and endPeriodId are held independently; nothing here checks that the start
	 * comes before the end.
	 */
	private Long startPeriodId;
	
	private Long endPeriodId;
	private Date bookDate;
	
	private String bizStatus;
	
	private List<Long> costObjectIds;
	
	private List<Long> trackNumbers;
	
	private List<Long> configuredCodes;
	
	private List<Long> elementIds;
	
	private List<Long> subelementIds;
	
	private boolean isShowDiff;
	
	private List<Long> updateBillIds;

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	/**
	 * The setter stores the list reference as given, so later additions or removals by the caller
	 * show through the getter. The same holds for every list setter below.
	 */
	public void setManuOrgIds(List<Long> manuOrgIds) {
		this.manuOrgIds = manuOrgIds;
	}

	public List<Long> getManuOrgIds() {
		return manuOrgIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setStartPeriodId(Long startPeriodId) {
		this.startPeriodId = startPeriodId;
	}

	public Long getStartPeriodId() {
		return startPeriodId;
	}

	public void setEndPeriodId(Long endPeriodId) {
		this.endPeriodId = endPeriodId;
	}

	public Long getEndPeriodId() {
		return endPeriodId;
	}

	public void setBookDate(Date bookDate) {
		this.bookDate = bookDate;
	}

	public Date getBookDate() {
		return bookDate;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}

	public String getBizStatus() {
		return bizStatus;
	}

	public void setCostObjectIds(List<Long> costObjectIds) {
		this.costObjectIds = costObjectIds;
	}

	public List<Long> getCostObjectIds() {
		return costObjectIds;
	}

	public void setTrackNumbers(List<Long> trackNumbers) {
		this.trackNumbers = trackNumbers;
	}

	public List<Long> getTrackNumbers() {
		return trackNumbers;
	}

	public void setConfiguredCodes(List<Long> configuredCodes) {
		this.configuredCodes = configuredCodes;
	}

	public List<Long> getConfiguredCodes() {
		return configuredCodes;
	}

	public void setElementIds(List<Long> elementIds) {
		this.elementIds = elementIds;
	}

	public List<Long> getElementIds() {
		return elementIds;
	}

	/**
	 * The accessor pair is spelled SubElementIds while the field is subelementIds, so bean
	 * property naming follows the methods, not the field.
	 */
	public void setSubElementIds(List<Long> subElementIds) {
		this.subelementIds = subElementIds;
	}

	public List<Long> getSubElementIds() {
		return subelementIds;
	}

	public void setIsShowDiff(boolean isShowDiff) {
		this.isShowDiff = isShowDiff;
	}

	/**
	 * Because the getter is named getIsShowDiff, bean introspection reports the property as
	 * isShowDiff, not showDiff.
	 */
	public boolean getIsShowDiff() {
		return isShowDiff;
	}

	public void setUpdateBillIds(List<Long> updateBillIds) {
		this.updateBillIds = updateBillIds;
	}

	public List<Long> getUpdateBillIds() {
		return updateBillIds;
	}
}
