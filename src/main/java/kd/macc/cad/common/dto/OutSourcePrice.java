/*
 * Holds one price record identified by material, type, element, sub-element, an effective and
 * expiry date and a key column. Two instances are equal when all nine values are equal, and they
 * hash alike. The constructor replaces each null argument with the field's default, so a newly
 * built instance has no null fields, although the setters can still assign null later. equals
 * compares every field through the null-aware equalsValue helper. hashCode mixes the same nine
 * fields, so it agrees with equals, and it computes the value once and keeps it.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;

import kd.macc.cad.common.utils.TimeUtils;

public class OutSourcePrice {
    /**
     * Defaults used when the constructor gets null: ids and keycolid become 0, type becomes 1 and
     * price becomes zero.
     */
    private Long material = 0L;
    private Integer type = 1;
    private Long element = 0L;
    private Long subElement = 0L;
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * new Date(0) is the epoch instant, so an unspecified effective date comes before every later
     * date.
     */
    private Date effectDate = new Date(0);
    private Date expDate = TimeUtils.getDeFaultExpDate();
    private String keycol = "";
    private Long keycolid = 0L;
    /**
     * Boxed so that null can mean the hash has not been computed yet; hashCode fills it on the
     * first call.
     */
    private Integer hashcode;

    /**
     * Each argument is applied only when it is non-null. For example, passing null for price
     * leaves BigDecimal.ZERO, and passing null for expDate keeps the value from
     * TimeUtils.getDeFaultExpDate().
     */
    public OutSourcePrice(Long material, Integer type, Long element, Long subElement, BigDecimal price, Date effectDate, Date expDate, String keycol, Long keycolid) {
        if (material != null) this.material = material;
        if (type != null) this.type = type;
        if (element != null) this.element = element;
        if (subElement != null) this.subElement = subElement;
        if (price != null) this.price = price;
        if (effectDate != null) this.effectDate = effectDate;
        if (expDate != null) this.expDate = expDate;
        if (keycol != null) this.keycol = keycol;
        if (keycolid != null) this.keycolid = keycolid;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = element;
    }

    public Long getSubElement() {
        return subElement;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal amount) {
        this.price = amount;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public Long getKeycolid() {
        return keycolid;
    }

    public void setKeycolid(Long keycolid) {
        this.keycolid = keycolid;
    }

    @Override
    public int hashCode() {
        // Lazy: the first call runs buildHashCode and stores the result, and later calls return
        // the stored value without recomputing it.
        if (this.hashcode == null)
            this.hashcode = buildHashCode();
        return this.hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(obj instanceof OutSourcePrice))
            return false;
        OutSourcePrice other = (OutSourcePrice) obj;
        // price uses BigDecimal.equals, which also compares scale, so 1.0 and 1.00 are unequal
        // here. BigDecimal.hashCode also depends on scale, which keeps the hash consistent with
        // equals.
        return equalsValue(material, other.material) && equalsValue(type, other.type)
                && equalsValue(element, other.element) && equalsValue(subElement, other.subElement)
                && equalsValue(price, other.price) && equalsValue(effectDate, other.effectDate)
                && equalsValue(expDate, other.expDate) && equalsValue(keycol, other.keycol)
                && equalsValue(keycolid, other.keycolid);
    }

    @Override
    public String toString() {
        // Writes the fields in declaration order as name=value pairs inside braces. The
        // sub-element is printed under the lowercase label "subelement".
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("material").append("=").append(this.material).append(",");
        sb.append("type").append("=").append(this.type).append(",");
        sb.append("element").append("=").append(this.element).append(",");
        sb.append("subelement").append("=").append(this.subElement).append(",");
        sb.append("price").append("=").append(this.price).append(",");
        sb.append("effectDate").append("=").append(this.effectDate).append(",");
        sb.append("expDate").append("=").append(this.expDate).append(",");
        sb.append("keycol").append("=").append(this.keycol).append(",");
        sb.append("keycolid").append("=").append(this.keycolid).append(",");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Uses the usual multiply-by-31 chain starting from 1, and a null field adds 0. Field order
     * matters: with material 0L the first step gives 31*1+0 = 31, and each later field multiplies
     * the running total by 31 before its own hash is added.
     */
    private int buildHashCode() {
        int result = 1;
        result = 31 * result + ((material == null) ? 0 : material.hashCode());
        result = 31 * result + ((type == null) ? 0 : type.hashCode());
        result = 31 * result + ((element == null) ? 0 : element.hashCode());
        result = 31 * result + ((subElement == null) ? 0 : subElement.hashCode());
        result = 31 * result + ((price == null) ? 0 : price.hashCode());
        result = 31 * result + ((effectDate == null) ? 0 : effectDate.hashCode());
        result = 31 * result + ((expDate == null) ? 0 : expDate.hashCode());
        result = 31 * result + ((keycol == null) ? 0 : keycol.hashCode());
        result = 31 * result + ((keycolid == null) ? 0 : keycolid.hashCode());
        return result;
    }

    /**
     * Two nulls count as equal, and null against a non-null value counts as unequal. Otherwise the
     * result is v1.equals(v2).
     */
    private boolean equalsValue(Object v1, Object v2) {
        if (v1 == null) {
            if (v2 == null)
                return true;
            return false;
        }
        return v1.equals(v2);
    }

}
