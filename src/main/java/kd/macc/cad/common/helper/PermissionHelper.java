/*
 * Answers organisation permission and data lock questions by delegating to the platform permission
 * service and the data mutex. Organisation permissions come back as a list in which null means the
 * user may act in every organisation, and the cost-type check builds on that list by matching it
 * against the cost type's calculation organisations. The single-organisation checks count only a
 * service result of 1 as granted. The lock methods create a new DataMutex on each call and only
 * read lock info.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.mutex.DataMutex;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 权限处理辅助类
 */
public class PermissionHelper {

    /**
     * 获取用户有权限的组织，如果返回null表示都有权限，如果返回空数组list表示都没有权限
     * @param userId
     * @param entityNum
     * @param permItem
     * @return
     */
    public static List<Long> getUserPermOrgs(Long userId, String entityNum, String permItem){
        // Delegates with a fixed app number; use the four-argument overload to ask about another
        // app.
        return getUserPermOrgs(userId, entityNum, permItem, "0DDNKGUZRMR8");
    }

    public static List<Long> getUserPermOrgs(Long userId, String entityNum, String permItem, String appNum){

        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appNum, entityNum, permItem);
        if(!rs.hasAllOrgPerm()){
            return rs.getHasPermOrgs();
        }else{
            return null;
        }
    }

    public static boolean checkPermission(Long userId, Long costTypeId, String entityNum, String permItem){

        List<Long> permorgs = getUserPermOrgs(userId, entityNum, permItem);
        // Null stands for every organisation, so the cost type's organisations need not be looked
        // up.
        if(permorgs == null){
            return true;
        }
        List<Long> costTypeOrgs = CostTypeHelper.getCalcOrgByCostType(costTypeId);
        // If permissions are restricted and the cost type has no calculation organisations (null
        // or empty), access is denied. One shared organisation is enough to grant it, e.g.
        // permitted [1, 2] and cost-type orgs [2, 5] gives true.
        if(costTypeOrgs != null && costTypeOrgs.size()>0){
            for (int index = 0; index < costTypeOrgs.size(); index++) {
                if(permorgs.contains(costTypeOrgs.get(index))){
                    return true;
                }
            }
        }
        return false;
    }
    /*
     * 是否拥有权限*/
    public static boolean checkPermission(String appId, long orgId, String entityId, String permitItemKey) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A null or empty app id falls back to "sca" before the app metadata cache maps it to its
        // internal id.
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }

        String appInnerId = AppMetadataCache.getAppInfo(appId).getId();
        int i = PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId),
                appInnerId, entityId,
                permitItemKey);
        return ( i == 1 ? true : false);
    }

    /**
     * 用户是否有权限（平台API）
     * @param userId
     * @param orgId
     * @param entityNum
     * @param permItem
     * @return
     */
    public static boolean checkOrgPermission(Long userId, Long orgId, String entityNum, String permItem){
        return (PermissionServiceHelper.checkPermission(userId,orgId,"0DDNKGUZRMR8",entityNum,permItem) == 1 ? true : false);
    }

    public static Boolean isLock(String dataObjId, String groupId, String entityKey) {

        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfo = dataMutex.getLockInfo(dataObjId, groupId, entityKey);
        // Any non-empty lock info map counts as locked. Unlike getLockInfo, the dataObjId is not
        // checked here first.
        if (CadEmptyUtils.isEmpty(lockInfo)) {
            return false;
        }
        return true;
    }


    /**
	 * 根据dataObjId,来获取当前锁的信息
	 */
	public static Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {

		// An empty dataObjId returns null without creating a mutex, so callers can get either null
		// or the mutex's own result.
		if (CadEmptyUtils.isEmpty(dataObjId)) {
			return null;
		}
		DataMutex dataMutex = DataMutex.create();
		Map<String, String> lockInfo = dataMutex.getLockInfo(dataObjId, groupId, entityKey);
		return lockInfo;
	}

}
