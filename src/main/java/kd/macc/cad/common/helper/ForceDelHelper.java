/*
 * Deletes records of the given entity type by primary key through the delete service, then writes
 * an operation log entry. The entry carries a localized operation name and description, the entity
 * name and the app number.
 */
package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * description: 强制删除帮助类。
 */
public class ForceDelHelper {
    /**
     * A private constructor keeps the class to its static method only.
     */
    private ForceDelHelper() {
    }

    /**
     * 强制删除
     *
     * @param entityType 主实体类型
     * @param pkIds      主键的pkIds
     * @param appNum     功能数字标识
     */
    public static void forceDel(EntityType entityType, Object[] pkIds, String appNum) {
        // 执行强制删除
        DeleteServiceHelper.delete(entityType, pkIds);
        // 强制删除写操作日志
        String opName =
                ResManager.loadKDString("强制删除", "ForceDelHelper_0", "macc-cad-common", new Object[0]);
        String opDesc = ResManager.loadKDString("“生效日期”数据已被强制删除。", "ForceDelHelper_1",
                "macc-cad-common", new Object[0]);
        // The log is written only after the delete call returns, so an exception thrown by the
        // delete leaves no log entry.
        WriteLogUtils.writeLog(ServiceFactory.getService(ILogService.class), RequestContext.get(), opName, opDesc,
                entityType.getName(), appNum);
    }
}
