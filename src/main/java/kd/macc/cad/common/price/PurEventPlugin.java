/*
 * Contract for custom price plugins. PurchasePricing loads each one by class name and calls it
 * once per rule, passing the org as costAccountID, the rule ID as planID, appNum as customData and
 * its own result map as customParams.
 */
package kd.macc.cad.common.price;

import java.util.List;
import java.util.Map;

/**
 * @Description: 采购自定义取价接口
 */
public interface PurEventPlugin {

    List<PricePluginPojo> pricingPluginCall(String entity, long costAccountID, long costTypeID, long planID,String customData, Map<String, Object> customParams);
}
