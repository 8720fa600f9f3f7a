// Stand-in for the platform's kd.bos.metadata.form.container.AdvConChildPanelAp: the content panel of an advanced container.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConChildPanelAp extends ControlAp<AdvConChildPanelAp> {

    public void setDirection(String direction) {
        props.put("Direction", direction);
    }

    public void setWrap(boolean wrap) {
        props.put("Wrap", wrap);
    }

    public void setAlignItems(String alignItems) {
        props.put("AlignItems", alignItems);
    }
}
