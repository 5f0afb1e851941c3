package kd.macc.cad.common.constants;

/**
 * 成本要素常量
 */
public class ElementConstant {

    /**
     * 材料费成本要素Id，与 CommonConstant.DEFAULT_MATERIAL_COSTELEMENT 为同一要素
     */
    public static final Long MATERIAL_ID = CommonConstant.DEFAULT_MATERIAL_COSTELEMENT;
}
