/*
 * Checks whether a user holds a permission item on one organization. It returns false for a
 * missing user or organization, and true only when PermissionServiceHelper.checkPermission returns
 * 1.
 */
package kd.macc.cad.common.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CadPermissionUtil {
    public static boolean check(Long userId, String orgIdStr, boolean orgIsListFlag, String appId, String entityNum, String itemId) {
        if(CadEmptyUtils.isEmpty(userId) || CadEmptyUtils.isEmpty(orgIdStr)){
            return false;
        }

        Long orgId = null;

        if(orgIsListFlag){
            // With the list flag set, orgIdStr is a JSON array and only its first element is
            // checked, so ["100","200"] checks org 100; an empty array or a first id of 0 gives
            // false.
            List<String> orgList = JSON.parseArray(orgIdStr, String.class);
            if(CadEmptyUtils.isEmpty(orgList)){
                return false;
            }
            orgIdStr = orgList.get(0);
            if(CadEmptyUtils.isEmpty(orgIdStr) || CadEmptyUtils.isEmpty(Long.valueOf(orgIdStr))){
                return false;
            }
            orgId = Long.parseLong(orgIdStr);
        }
        else {
            orgId = Long.parseLong(orgIdStr);
        }

        boolean hasPerm = (PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNum, itemId)==1);
        return hasPerm;
    }

}
