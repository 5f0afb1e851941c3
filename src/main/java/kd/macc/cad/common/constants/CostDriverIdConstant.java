package kd.macc.cad.common.constants;

/**
 * 成本动因静态常量
 */
public class CostDriverIdConstant {

    /** 材料数量 标准算法 */
    public static final Long MFT_STOCK_SCA = 1919774047680688128L;
    /** 材料数量 实际算法 */
    public static final Long MFT_STOCK_ACA = 1919779931978696704L;

    /** 标准成本 标准算法(默认)*/
    public static final Long STANDARD_COST_SCA = 1919779560371750912L;
    /** 标准成本 实际算法*/
    public static final Long STANDARD_COST_ACA = 1919780305095716864L;


    /** 物料定额 实际算法 */
    public static final Long MAT_QUOTA_ACA = 1554353182669544448L;

}
