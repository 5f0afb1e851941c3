/*
 * Carries one priced row between a pricing plugin and PurchasePricing. A row holds item keys
 * (currency, material, auxiliary property, work center, element and sub-element), routing and
 * operation context, resource data, quantity, amount and three nested lists: supplier prices, cost
 * details and additional costs. PurchasePricing hands these rows in batches to its transform
 * methods and reads getMaterialId when it expires old prices. Every instance field has a
 * hand-written accessor, so the Lombok annotations generate no further methods. copy() builds a
 * second instance from the current field values.
 */
package kd.macc.cad.common.price;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class PricePluginPojo implements Serializable {

    /**
     * The explicit UID keeps Java serialization of this class stable while its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 4259350202312211842L;

    /**
     * Unset long IDs read as 0, not null, so a caller cannot tell an unset ID from an ID of 0.
     */
    private long currency;//币别

    private long materialId;//物料

    private long auxptyId;//辅助属性

    private long workCenterId;

    /**
     * 要素
     */
    private long elementId;
    /**
     * 要素子项
     */
    private long subElementId;

    /**
     * 工序编码
     */
    private String operationNo;

    private long operation;

    private String operationDesc;

    private long workStation;

    private long resourceId;

    private long resourceUnit;

    private String calcBasis;

    /**
     * qty is null until set, as is amount, because BigDecimal fields get no default value.
     */
    private BigDecimal qty;

    /**
     * The three lists start empty, so the getters return non-null lists unless a setter stores
     * null. The setters keep the given list itself rather than a copy.
     */
    private List<Supplier> suppliers = new ArrayList<>();

    private List<CostInfoDetail> costInfoDetailList = new ArrayList<>();

    private List<AdditionalCost> additionalCosts = new ArrayList<>();

    private boolean effFlag;

    /**
     * 标准成本其他模块调用采购取价时确认数据来源，取值范围：purchase（表示来自采购）、outsource(表示来自委外)、resource(表示来自外协)
     * 默认值为 purchase
     */
    private String dataSrc = "purchase";

    private BigDecimal amount;//金额

    private String srcRoute;

    private long routeId;

    private long manuOrgId;

    private long pdmRouteId;

    private String processSeq;

    public String getDataSrc() {
        return dataSrc;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    public boolean isEffFlag() {
        return effFlag;
    }

    public void setEffFlag(boolean effFlag) {
        this.effFlag = effFlag;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getElementId() {
        return elementId;
    }

    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    public void setSubElementId(long subElementId) {
        this.subElementId = subElementId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public long getResourceUnit() {
        return resourceUnit;
    }

    public void setResourceUnit(long resourceUnit) {
        this.resourceUnit = resourceUnit;
    }

    public String getCalcBasis() {
        return calcBasis;
    }

    public void setCalcBasis(String calcBasis) {
        this.calcBasis = calcBasis;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public List<Supplier> getSuppliers() {
        return suppliers;
    }

    public void setSuppliers(List<Supplier> suppliers) {
        this.suppliers = suppliers;
    }

    public List<CostInfoDetail> getCostInfoDetailList() {
        return costInfoDetailList;
    }

    public void setCostInfoDetailList(List<CostInfoDetail> costInfoDetailList) {
        this.costInfoDetailList = costInfoDetailList;
    }

    public List<AdditionalCost> getAdditionalCosts() {
        return additionalCosts;
    }

    public void setAdditionalCosts(List<AdditionalCost> additionalCosts) {
        this.additionalCosts = additionalCosts;
    }

    public long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public long getRouteId() {
        return routeId;
    }

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    public String getProcessSeq() {
        return processSeq;
    }

    public void setProcessSeq(String processSeq) {
        this.processSeq = processSeq;
    }


    public String getOperationNo() {
        return operationNo;
    }

    public void setOperationNo(String operationNo) {
        this.operationNo = operationNo;
    }

    public long getOperation() {
        return operation;
    }

    public void setOperation(long operation) {
        this.operation = operation;
    }

    public String getOperationDesc() {
        return operationDesc;
    }

    public void setOperationDesc(String operationDesc) {
        this.operationDesc = operationDesc;
    }

    public long getWorkStation() {
        return workStation;
    }

    public void setWorkStation(long workStation) {
        this.workStation = workStation;
    }

    public long getPdmRouteId() {
        return pdmRouteId;
    }

    public void setPdmRouteId(long pdmRouteId) {
        this.pdmRouteId = pdmRouteId;
    }

    public String getSrcRoute() {
        return srcRoute;
    }

    public void setSrcRoute(String srcRoute) {
        this.srcRoute = srcRoute;
    }

    public long getWorkCenterId() {
        return workCenterId;
    }

    public void setWorkCenterId(long workCenterId) {
        this.workCenterId = workCenterId;
    }

    /**
     * Builds a new instance field by field through the setters. String and BigDecimal values are
     * immutable, so sharing them between the two objects cannot carry changes from one to the
     * other.
     */
    public PricePluginPojo copy() {
        PricePluginPojo pricePluginPojo = new PricePluginPojo();
        pricePluginPojo.setSrcRoute(this.getSrcRoute());
        pricePluginPojo.setMaterialId(this.getMaterialId());
        pricePluginPojo.setAuxptyId(this.getAuxptyId());
        pricePluginPojo.setWorkCenterId(this.getWorkCenterId());
        pricePluginPojo.setCurrency(this.getCurrency());
        pricePluginPojo.setCalcBasis(this.getCalcBasis());
        pricePluginPojo.setDataSrc(this.getDataSrc());
        pricePluginPojo.setElementId(this.getElementId());
        pricePluginPojo.setSubElementId(this.getSubElementId());
        pricePluginPojo.setQty(this.getQty());
        pricePluginPojo.setAmount(this.getAmount());
        pricePluginPojo.setResourceId(this.getResourceId());
        pricePluginPojo.setResourceUnit(this.getResourceUnit());
        pricePluginPojo.setRouteId(this.getRouteId());
        pricePluginPojo.setManuOrgId(this.getManuOrgId());
        pricePluginPojo.setPdmRouteId(this.getPdmRouteId());
        pricePluginPojo.setProcessSeq(this.getProcessSeq());
        pricePluginPojo.setOperationNo(this.getOperationNo());
        pricePluginPojo.setWorkStation(this.getWorkStation());
        pricePluginPojo.setOperationDesc(this.getOperationDesc());
        pricePluginPojo.setOperation(this.getOperation());
        // The supplier, additional-cost and cost-detail lists are passed by reference. Adding or
        // removing entries in the copy's lists therefore changes the original's lists too, and
        // both objects share the same element instances.
        pricePluginPojo.setSuppliers(this.getSuppliers());
        pricePluginPojo.setAdditionalCosts(this.getAdditionalCosts());
        pricePluginPojo.setCostInfoDetailList(this.getCostInfoDetailList());
        return pricePluginPojo;
    }
}
