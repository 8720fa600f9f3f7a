// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.field.SelectItem: one option of a select field.
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.entity.LocaleString;

public class SelectItem {

    private String value;

    private LocaleString label;

    private String bgc;

    public String getBgc() {
        return bgc;
    }

    public void setBgc(String bgc) {
        this.bgc = bgc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getLabel() {
        return label;
    }

    public void setLabel(LocaleString label) {
        this.label = label;
    }
}
