/*
 * Serializable holder that pairs an element ID and a sub-element ID, both nullable Long, with a
 * BigDecimal amount. Lombok generates its accessors.
 */
package kd.macc.cad.common.price;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * @Description: 附加成本信息
 */
@Getter
@Setter
public class AdditionalCost implements Serializable {

    private static final long serialVersionUID = 4259350202312211844L;

    /**
     * 要素
     */
    private Long element;

    /**
     * 要素子项
     */
    private Long subElement;

    /**
     * 金额
     */
    private BigDecimal amount;
}
