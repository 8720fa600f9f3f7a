// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField: a select field item.
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.metadata.AbstractElement;

public class NoCodeSelectItemField extends AbstractElement {

    private CustomSelectContent customContent = new CustomSelectContent();

    public CustomSelectContent getCustomContent() {
        return customContent;
    }

    public void setCustomContent(CustomSelectContent customContent) {
        this.customContent = customContent;
    }
}
