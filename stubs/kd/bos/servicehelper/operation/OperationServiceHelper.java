// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.MemoryStore;

/**
 * Runs an entity's operation on the store: "save" stores, "submit" sets billstatus B (from A), "audit"
 * sets C (from B), "delete" removes; other operations only check that the objects exist.
 */
public class OperationServiceHelper {
    /**
     * The option argument is ignored, and no validators or operation plugins run before the store
     * changes, unlike the platform's operation service.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            MemoryStore.save(dataEntities);
            for (DynamicObject obj : dataEntities) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            return result;
        }
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return executeOperate(operationKey, entityNumber, pks, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject stored = MemoryStore.get(entityNumber, id);
            String error = null;
            if (stored == null) {
                error = "Data " + id + " of " + entityNumber + " does not exist.";
            } else if ("delete".equals(operationKey)) {
                MemoryStore.delete(entityNumber, id);
            } else if ("submit".equals(operationKey) || "audit".equals(operationKey)) {
                String from = "submit".equals(operationKey) ? "A" : "B";
                String status = stored.getString("billstatus");
                if (status != null && !status.isEmpty() && !from.equals(status)) {
                    error = "Data " + id + " is in status " + status + ", " + operationKey + " needs " + from + ".";
                } else {
                    DynamicObject changed = MemoryStore.copy(stored);
                    changed.set("billstatus", "submit".equals(operationKey) ? "B" : "C");
                    MemoryStore.save(changed);
                }
            }
            if (error == null) {
                result.getSuccessPkIds().add(id);
            } else {
                result.addError(new OperateErrorInfo(id, error));
            }
        }
        return result;
    }
}
