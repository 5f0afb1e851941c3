/*
 * Mutable holder for a route record: id, material, audit date, process type, auxiliary property
 * and key column, all null until set.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

/**
 * No equals or hashCode override, so two Router objects with the same values compare by identity
 * and count as different keys in hash collections.
 */
public class Router {

    private Long id;

    private Long material;

    private Date auditDate;

    private String processType;

    private Long auxproperty;

    private String keycol;

    public Long getAuxproperty() {
        return auxproperty;
    }

    public void setAuxproperty(Long auxproperty) {
        this.auxproperty = auxproperty;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }
}
