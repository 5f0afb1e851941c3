// Stand-in for the host platform's API (kd.bos.service): the platform services this library asks for.
// Data rules: a "perm_datarule" record ("user", "entitynum", "filter": filter text such as
// "costcenter.number = 'CC1'") is the user's rule on that entity; a user with none on it has no rule (null).
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        // The data rule is the user's "perm_datarule" record on the entity.
        SERVICES.put(PermissionService.class, (PermissionService) (userId, appId, entityNum, permItemId, orgIds) -> {
            QFilter filter = new QFilter("user", "=", userId).and("entitynum", "=", entityNum);
            DynamicObject rule = QueryServiceHelper.queryOne("perm_datarule", "filter", filter.toArray());
            return rule == null ? null : QFilter.of(rule.getString("filter"));
        });
        // The operation log goes to the console.
        SERVICES.put(ILogService.class, (ILogService) logInfo -> LogFactory.getLog(ILogService.class).info(
                String.valueOf(logInfo)));
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
