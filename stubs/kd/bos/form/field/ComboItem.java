// Stand-in for the host platform's API (kd.bos.form.field.ComboItem): an item of a drop-down list; items with the
// same value are equal.
package kd.bos.form.field;

import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;

    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComboItem && Objects.equals(value, ((ComboItem) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
