// Stand-in for the host platform's API (kd.bos.servicehelper.coderule): numbers from one counter per
// entity, e.g. "CAD_MFGFEEBILL-000001".
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The counter is per entity and never reset; dataObject and orgId are ignored here, whereas
     * the platform applies the entity's configured coding rule.
     */
    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        long n = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityNumber.toUpperCase(), n);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataObject, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, dataObject, orgId);
        }
        return numbers;
    }

    /** Gives each bill without a "billno" the next number. */
    public static void injectNumbers(String entityNumber, List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            if (billNo == null || billNo.isEmpty()) {
                bill.set("billno", getNumber(entityNumber, bill, null));
            }
        }
    }
}
