package kd.macc.cad.common.dto;

/**
 * Plain holder for a route setting with a single material row. All fields start as null.
 */
public class RouterSetting {

    private Long id;

    private Long routerId;

    private Long auxptyId;

    private Long materialId;

    private String keycol;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRouterId() {
        return routerId;
    }

    public void setRouterId(Long routerId) {
        this.routerId = routerId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }
}
