// Stand-in for the host platform's API (kd.bos.permission.api): only the members this library calls.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    /** The data rule of the permission item as a filter; null when there is none. */
    QFilter getDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, List<Long> orgIds);
}
