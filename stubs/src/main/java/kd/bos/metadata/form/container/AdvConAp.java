// Stand-in for the platform's kd.bos.metadata.form.container.AdvConAp: an advanced (collapsible) container.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConAp extends ControlAp<AdvConAp> {

    public void setCollapsible(boolean collapsible) {
        props.put("Collapsible", collapsible);
    }

    public void setGrow(int grow) {
        props.put("Grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("Shrink", shrink);
    }

    public void setColumnSpan(int columnSpan) {
        props.put("ColumnSpan", columnSpan);
    }
}
