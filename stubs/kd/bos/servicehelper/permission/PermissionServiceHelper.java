// Stand-in for the host platform's API (kd.bos.servicehelper.permission): answers from the records in
// the store. A user with "perm_grant" records ("user", "org", optionally "entitynum" and "permitem";
// one left empty covers every entity or item) has a permission in exactly the orgs of the records
// that cover it; a user with none has it in every org of "bos_org". An org not in "bos_org" is never
// permitted.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** The orgs of "bos_org" the user's grants give for the entity and item (null: any); null when the user has no grants. */
    private static List<Long> grantedOrgs(Long userId, String entityNum, String permItemId) {
        DynamicObjectCollection grants = QueryServiceHelper.query("perm_grant", "org,entitynum,permitem",
                new QFilter("user", "=", userId).toArray());
        if (grants.isEmpty()) {
            return null;
        }
        List<Long> orgs = allOrgs();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject grant : grants) {
            Long org = grant.getLong("org");
            if (covers(grant.getString("entitynum"), entityNum) && covers(grant.getString("permitem"), permItemId)
                    && orgs.contains(org) && !ids.contains(org)) {
                ids.add(org);
            }
        }
        return ids;
    }

    private static boolean covers(String granted, String asked) {
        return granted == null || granted.isEmpty() || asked == null || granted.equals(asked);
    }

    private static boolean permitted(Long userId, String entityNum, String permItemId) {
        List<Long> granted = grantedOrgs(userId, entityNum, permItemId);
        return granted == null || !granted.isEmpty();
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> granted = grantedOrgs(userId, entityNum, permItemId);
        return granted == null ? new HasPermOrgResult(true, allOrgs()) : new HasPermOrgResult(false, granted);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityNum,
            String permItemId) {
        List<Long> granted = grantedOrgs(userId, entityNum, permItemId);
        return granted == null ? new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrg(viewType))
                : new HasPermOrgResult(false, OrgUnitServiceHelper.filterOrgDuty(granted, viewType));
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return getAllPermOrgs(userId, null, null, null);
    }

    /** 1: permitted, 0: not. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        List<Long> granted = grantedOrgs(userId, entityNum, permItemId);
        return (granted == null ? allOrgs() : granted).contains(orgId) ? 1 : 0;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return permitted(userId, entityNum, permItemId);
    }

    public static boolean hasSpecificPerm(Long userId, String appId, String entityNum, String permItemId) {
        return permitted(userId, entityNum, permItemId);
    }
}
