/*
 * Serializable supplier price entry: supplier ID, allocation ratio and unit price, plus a
 * manual-price flag that starts false and a map for extra fields that starts empty.
 */
package kd.macc.cad.common.price;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * @Description: 供应商
 */
@Setter
@Getter
public class Supplier implements Serializable {

    private static final long serialVersionUID = 4259350202312211845L;

    /**
     * 供应商id
     */
    private long supplierId;
    /**
     * 分配比例
     */
    private BigDecimal quoaratio;
    /**
     * 单价
     */
    private BigDecimal unitPrice;

    private boolean manualPrice = false;

    private Map<String, Object> extFieldMap = new HashMap<>();
}
