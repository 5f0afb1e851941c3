/*
 * Serializable holder for the filters and display switches of a cost information query: target and
 * source cost types, currency and its price precision, update bills, material, track number,
 * configuration and element filters, a time window and three show flags. Callers fill it through
 * setters and read it back through getters. The setters assign the given lists and map directly
 * without checks or copies.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostInfoRptParam implements Serializable {

    /**
     * Fixed so instances serialized before a compatible edit of this class still deserialize.
     */
    private static final long serialVersionUID = 7732657474106019919L;

    private List<Long> targetCostTypeIds; //更新的成本类型ID

    private Long srcCostTypeId; //源成本类型ID

    private Long currencyId; //币别ID

    /**
     * Stays 0 if the setter is never called, since it is a primitive int.
     */
    private int currencyPricePrecision;

    private List<Long> updateBillIds; //成本更新单据

    private List<Long> matIds;//物料信息，还有款号、配置、批号信息

    private List<Long> trackNumbers;

    private List<Long> configuredCodes;

    private List<Long> elementIds;

    private List<Long> subelementIds;

    /**
     * Start and end are stored as given; nothing here checks that start precedes end or that
     * either is set.
     */
    private Date startTime;

    private Date endTime;

    /**
     * The three flags are primitives and default to false.
     */
    private boolean isShowDetail;// 是否显示子项

    private boolean isShowDiff;// 是否显示差异

    private boolean isShowLast;// 是否显示末级

    /**
     * The only collection created up front, with initial capacity 16, so getUpdateIds returns an
     * empty map rather than null unless setUpdateIds(null) is called; every list field starts
     * null.
     */
    private Map<String, Long> updateIds = new HashMap<>(16);

    public List<Long> getTargetCostTypeIds() {
        return targetCostTypeIds;
    }

    public void setTargetCostTypeIds(List<Long> targetCostTypeIds) {
        this.targetCostTypeIds = targetCostTypeIds;
    }

    public Long getSrcCostTypeId() {
        return srcCostTypeId;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrencyId() {
        return this.currencyId;
    }

    public void setCurrencyPricePrecision(int currencyPricePrecision) {
        this.currencyPricePrecision = currencyPricePrecision;
    }

    public int getCurrencyPricePrecision() {
        return this.currencyPricePrecision;
    }

    public void setUpdateBillIds(List<Long> updateBillIds) {
        this.updateBillIds = updateBillIds;
    }

    public List<Long> getUpdateBillIds() {
        return this.updateBillIds;
    }

    public void setMatIds(List<Long> matIds) {
        this.matIds = matIds;
    }

    public List<Long> getMatIds() {
        return this.matIds;
    }

    public void setTrackNumbers(List<Long> trackNumbers) {
        this.trackNumbers = trackNumbers;
    }

    public List<Long> getTrackNumbers() {
        return this.trackNumbers;
    }

    public void setConfiguredCodes(List<Long> configuredCodes) {
        this.configuredCodes = configuredCodes;
    }

    public List<Long> getConfiguredCodes() {
        return this.configuredCodes;
    }

    public void setElementIds(List<Long> elementIds) {
        this.elementIds = elementIds;
    }

    public List<Long> getElementIds() {
        return this.elementIds;
    }

    /**
     * The accessor pair is spelled SubElementIds while the field is subelementIds.
     */
    public void setSubElementIds(List<Long> subElementIds) {
        this.subelementIds = subElementIds;
    }

    public List<Long> getSubElementIds() {
        return this.subelementIds;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    public boolean isShowDetail() {
        return isShowDetail;
    }

    public void setShowDetail(boolean showDetail) {
        isShowDetail = showDetail;
    }

    /**
     * The diff flag uses setIsShowDiff/getIsShowDiff, whereas detail and last use
     * setShowX/isShowX, so bean-style property names differ between them.
     */
    public void setIsShowDiff(boolean isShowDiff) {
        this.isShowDiff = isShowDiff;
    }

    public boolean getIsShowDiff() {
        return this.isShowDiff;
    }

    public boolean isShowLast() {
        return isShowLast;
    }

    public void setShowLast(boolean showLast) {
        isShowLast = showLast;
    }

    public void setUpdateIds(Map<String, Long> updateIds) {
        this.updateIds = updateIds;
    }

    public Map<String, Long> getUpdateIds() {
        return this.updateIds;
    }
}
