// Stand-in for the host platform's API (kd.bos.service): the platform services this library asks for.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.log.api.ILogService;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.PermissionService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        // Permission grants everything: no data rule restricts any record.
        SERVICES.put(PermissionService.class, (PermissionService) (userId, appId, entityNum, permItemId, orgIds) -> null);
        // The operation log goes to the console.
        SERVICES.put(ILogService.class, (ILogService) logInfo -> LogFactory.getLog(ILogService.class).info(
                String.valueOf(logInfo)));
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
