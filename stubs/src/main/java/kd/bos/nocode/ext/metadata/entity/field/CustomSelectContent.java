// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent: the options of a select field.
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomSelectContent {

    private boolean bgcSwitch;

    private final List<SelectItem> ops = new ArrayList<>();

    public void setBgcSwitch(boolean bgcSwitch) {
        this.bgcSwitch = bgcSwitch;
    }

    public List<SelectItem> getOps() {
        return ops;
    }

    /** The designer map: {"BgcSwitch", "Ops": [{"Value", "Label"}]}. */
    Map<String, Object> toMap() {
        List<Map<String, Object>> options = new ArrayList<>();
        for (SelectItem op : ops) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("Value", op.getValue());
            option.put("Label", op.getLabel() == null ? null : op.getLabel().toString());
            options.add(option);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("BgcSwitch", bgcSwitch);
        map.put("Ops", options);
        return map;
    }
}
