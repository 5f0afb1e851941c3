// Stand-in for the host platform's API (kd.bos.servicehelper.permission): grants every user every
// permission in every org of the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {

    private static List<Long> allOrgs() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, allOrgs());
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        return new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrg(viewType));
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(true, allOrgs());
    }

    /** 1: permitted. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return 1;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return true;
    }

    public static boolean hasSpecificPerm(Long userId, String appId, String entityNum, String permItemId) {
        return true;
    }
}
