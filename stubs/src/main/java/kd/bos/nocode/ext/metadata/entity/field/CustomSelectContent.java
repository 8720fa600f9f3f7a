// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent: a select field's options.
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.List;

public class CustomSelectContent {

    private List<SelectItem> ops = new ArrayList<>();

    private Boolean bgcSwitch;

    public List<SelectItem> getOps() {
        return ops;
    }

    public void setOps(List<SelectItem> ops) {
        this.ops = ops;
    }

    public Boolean getBgcSwitch() {
        return bgcSwitch;
    }

    public void setBgcSwitch(Boolean bgcSwitch) {
        this.bgcSwitch = bgcSwitch;
    }
}
