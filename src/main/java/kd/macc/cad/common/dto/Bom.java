/*
 * Holds one BOM record as a mutable bean. Every field is boxed or a reference, so a value that was
 * never set reads as null. Getters and setters pass values through unchanged.
 */
package kd.macc.cad.common.dto;

import java.util.Date;

/**
 * Plain holder for a cost BOM record. All fields start as null.
 */
public class Bom {

    /**
     * Like every Long field here, this stays null until set, and unboxing it into a long throws
     * NullPointerException.
     */
    private Long id;

    private Long materialId;

    private Date auditDate;

    private Long type;

    private Long version;

    private Long auxProperty;

    private Long configuredcode;

    private String keycol;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    /**
     * Stores the caller's Date object without copying it, so changing that Date later also changes
     * this holder.
     */
    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getAuxProperty() {
        return auxProperty;
    }

    public void setAuxProperty(Long auxProperty) {
        this.auxProperty = auxProperty;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(Long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public String getKeycol() {
        return keycol;
    }

    /**
     * Stored as given, with no trimming or null check.
     */
    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }
}
