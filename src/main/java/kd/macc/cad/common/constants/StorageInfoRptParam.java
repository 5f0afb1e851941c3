/*
 * Bundles the filters for a storage information report into one Serializable bean: organisation
 * and cost account, a start and end period each given both as an id and a date, a book date,
 * storage scope lists from org unit down to location, and bill, material, tracking number and
 * configured code lists. Accessors only store and return values with no checks, so nothing
 * enforces that start precedes end or that an id matches its date.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class StorageInfoRptParam implements Serializable {
    /**
     * Fixed explicitly, so compatible edits to the fields do not by themselves break loading of
     * instances serialized earlier.
     */
    private static final long serialVersionUID = -3869389124156968227L;

    private Long orgId;
    private Long costAccountId;
    private List<Long> calRangeIds;
    private Long currencyId;
    /**
     * Both precisions are primitive ints, so when never set they read 0 rather than null, and a
     * deliberate 0 cannot be told apart from an unset one.
     */
    private int amtPrecision;
    private int pricePrecision;
    /**
     * Each boundary period is stored twice, as an id and as a date, and the setters do not keep
     * the pair in step, so setting one leaves the other as it was.
     */
    private Long startPeriodId;
    private Date startDate;
    private Long endPeriodId;
    private Date endDate;
    private Date bookDate;
    /**
     * The list setters keep the caller's list reference rather than a copy, so changes made to
     * that list after setting are seen by every reader of this object.
     */
    private List<Long> storageOrgUnitIds;
    private List<Long> warehouseGroupIds;
    private List<Long> warehouseIds;
    private List<Long> locationIds;
    private List<Long> updateBillIds;
    private List<Long> materialIds;
    private List<Long> trackNumbers;
    private List<Long> configuredCodes;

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

    public void setCalRangeIds(List<Long> calRangeIds) {
        this.calRangeIds = calRangeIds;
    }

    public List<Long> getCalRangeIds() {
        return calRangeIds;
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

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setStorageOrgUnitIds(List<Long> storageOrgUnitIds) {
        this.storageOrgUnitIds = storageOrgUnitIds;
    }

    public List<Long> getStorageOrgUnitIds() {
        return storageOrgUnitIds;
    }

    public void setWarehouseGroupIds(List<Long> warehouseGroupIds) {
        this.warehouseGroupIds = warehouseGroupIds;
    }

    public List<Long> getWarehouseGroupIds() {
        return warehouseGroupIds;
    }

    public void setWarehouseIds(List<Long> warehouseIds) {
        this.warehouseIds = warehouseIds;
    }

    public List<Long> getWarehouseIds() {
        return warehouseIds;
    }

    public void setLocationIds(List<Long> locationIds) {
        this.locationIds = locationIds;
    }

    public List<Long> getLocationIds() {
        return locationIds;
    }

    public void setUpdateBillIds(List<Long> updateBillIds) {
        this.updateBillIds = updateBillIds;
    }

    public List<Long> getUpdateBillIds() {
        return updateBillIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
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
}
