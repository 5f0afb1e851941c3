/*
 * Fills an AppLogInfo with the request context's user and organization, the current time and the
 * given application, entity, operation name and description, then hands it to the log service.
 */
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 操作日志工具类
 */
public class WriteLogUtils {

    /**
     * 以当前用户、组织写一条业务操作日志
     */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDesc,
                                String entityName, String appNum) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(ctx.getCurrUserId());
        logInfo.setOrgID(ctx.getOrgId());
        // The time comes from TimeServiceHelper.now, not the local clock.
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setBizAppID(appNum);
        logInfo.setBizObjID(entityName);
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDesc);
        logService.addLog(logInfo);
    }
}
