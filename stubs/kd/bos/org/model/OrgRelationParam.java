// Stand-in for the host platform's API (kd.bos.org.model): the question put to OrgUnitServiceHelper.getBizRelationOrgIds.
package kd.bos.org.model;

/**
 * Only carries the fields of an org-relation query; directViewType can be set but is never read
 * back here.
 */
public class OrgRelationParam {

    private String number;
    private long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;
    private boolean includeSelf;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }
}
