// Stand-in for the host platform's API (kd.bos.servicehelper.org): answers from the org records in
// the store. An org belongs to a view (duty/function: "10" accounting, "04" production, "05"
// storage...) when a "bos_org_structure" record has that view code in "view" and the org in "org";
// its "parent" is the superior org in that view. Relations between views are "bos_org_orgrelation"
// records: "fromorg", "fromviewtype", "toorg", "toviewtype" and optionally the relation type
// "number".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** org id -> superior org id (0 at the top) of every org in the view. */
    private static Map<Long, Long> view(String viewType) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,view,parent", new QFilter[0])) {
            if (viewType.equals(row.getString("view"))) {
                parents.put(row.getLong("org"), row.getLong("parent"));
            }
        }
        return parents;
    }

    public static List<Long> getAllOrg(String viewType) {
        return new ArrayList<>(view(viewType).keySet());
    }

    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        return getAllOrg(String.valueOf(viewId));
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewType) {
        List<Long> result = new ArrayList<>();
        Set<Long> inView = view(viewType).keySet();
        for (Long orgId : orgIds) {
            if (inView.contains(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    public static boolean checkOrgFunction(Long orgId, String viewType) {
        return view(viewType).containsKey(orgId);
    }

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = view(String.valueOf(viewId));
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> level = new LinkedHashSet<>(orgIds);
        while (!level.isEmpty()) {
            Set<Long> next = new LinkedHashSet<>();
            for (Map.Entry<Long, Long> e : parents.entrySet()) {
                if (level.contains(e.getValue()) && result.add(e.getKey())) {
                    next.add(e.getKey());
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }

    /** The superiors of the org in the view, nearest first; the org itself not included. */
    public static List<Long> getAllSuperiorOrgs(String viewType, Long orgId) {
        Map<Long, Long> parents = view(viewType);
        List<Long> result = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !result.contains(parent)) {
            result.add(parent);
            parent = parents.get(parent);
        }
        return result;
    }

    /** For each org in the view: its superior, 0 at the top. Orgs outside the view are left out. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, Collection<Long> orgIds) {
        Map<Long, Long> parents = view(viewType);
        Map<Long, Long> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            if (parents.containsKey(orgId)) {
                result.put(orgId, parents.get(orgId));
            }
        }
        return result;
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        return related(null, fromViewType, toViewType, orgId, includeSelf);
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        return related(param.getNumber(), param.getFromViewType(), param.getToViewType(), param.getOrgId(),
                param.isIncludeSelf());
    }

    /** The orgs of the target view related to orgId; with includeSelf, orgId first if it is in that view. */
    private static List<Long> related(String number, String fromViewType, String toViewType, Long orgId,
            boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf && checkOrgFunction(orgId, toViewType)) {
            result.add(orgId);
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_org_orgrelation",
                "fromorg,toorg,fromviewtype,toviewtype,number", new QFilter[0])) {
            String type = row.getString("number");
            if (orgId != null && orgId == row.getLong("fromorg") && fromViewType.equals(row.getString("fromviewtype"))
                    && toViewType.equals(row.getString("toviewtype"))
                    && (number == null || type == null || type.isEmpty() || number.equals(type))) {
                result.add(row.getLong("toorg"));
            }
        }
        return new ArrayList<>(result);
    }
}
