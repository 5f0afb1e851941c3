// Stand-in for the host platform's API (kd.bos.log.api): one operation-log entry.
package kd.bos.log.api;

import java.util.Date;

/**
 * A log entry whose fields can only be set; toString is the one way to read them back.
 */
public class AppLogInfo {

    private Long userID;
    private Long orgID;
    private Date opTime;
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return opTime + " user " + userID + " org " + orgID + " " + bizAppID + "/" + bizObjID + " " + opName + ": "
                + opDescription;
    }
}
