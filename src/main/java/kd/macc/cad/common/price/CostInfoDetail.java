/*
 * Serializable holder of an element, a sub-element and a BigDecimal price. The IDs are primitive
 * longs, so unset ones read as 0.
 */
package kd.macc.cad.common.price;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * @Description: 成本详情
 */
@Setter
@Getter
public class CostInfoDetail implements Serializable {

    private static final long serialVersionUID = 4259350202312211843L;

    private long element;

    private long subElement;

    private BigDecimal price;

}
