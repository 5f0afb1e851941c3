/*
 * Plain mutable holder for one process line of an outsourced-processing cost calculation. It
 * carries the resource id, calculation type, quantity, price, resulting cost, cost type,
 * sub-element, process sequence and operation number. Every field starts as null, and this class
 * never derives cost from quantity and price, so whoever fills the object sets each value.
 * PlanCostCalcParam groups these objects in lists under string keys in its processMap.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 工序委外加工 计算处理参数
 **/
public class ProcessCalcDto implements Serializable {

    private Long resource;

    /**
     * Kept as free text; nothing here checks it against a fixed set of values.
     */
    private String calType;

    private BigDecimal qty;

    private BigDecimal price;

    /**
     * Stored independently of qty and price; no multiplication happens in this class.
     */
    private BigDecimal cost;

    private Long costType;

    private Long subElement;

    /**
     * Both the sequence and the operation number are strings, so they compare and sort as text,
     * not as numbers.
     */
    private String processSeq;

    private String operationNo;

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public Long getCostType() {
        return costType;
    }

    public void setCostType(Long costType) {
        this.costType = costType;
    }

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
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
}
