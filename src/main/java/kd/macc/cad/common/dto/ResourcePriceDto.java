/*
 * Pairs a resource id with a price date to form a value key. equals and hashCode both use exactly
 * these two fields through java.util.Objects, so either field may be null.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ResourcePriceDto implements Serializable {

    private static final long serialVersionUID = -4207910281434182221L;

    private Long resource;

    private Date priceDate;

    public ResourcePriceDto(Long resource, Date priceDate) {
        this.resource = resource;
        this.priceDate = priceDate;
    }

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
    }

    public Date getPriceDate() {
        return priceDate;
    }

    public void setPriceDate(Date priceDate) {
        this.priceDate = priceDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so a subclass instance is never equal to a ResourcePriceDto even
        // when its fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResourcePriceDto that = (ResourcePriceDto) o;
        return Objects.equals(resource, that.resource) && Objects.equals(priceDate, that.priceDate);
    }

    @Override
    public int hashCode() {

        // Changing either field with a setter while the object is stored as a hash key changes its
        // hash.
        return Objects.hash(resource, priceDate);
    }
}
