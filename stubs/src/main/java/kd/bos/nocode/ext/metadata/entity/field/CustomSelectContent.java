// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent: the options of a select field.
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class CustomSelectContent {

    private boolean bgcSwitch;

    private final List<SelectItem> ops = new ArrayList<>();

    public void setBgcSwitch(boolean bgcSwitch) {
        this.bgcSwitch = bgcSwitch;
    }

    public boolean getBgcSwitch() {
        return bgcSwitch;
    }

    public List<SelectItem> getOps() {
        return ops;
    }

    public void setOps(List<SelectItem> ops) {
        this.ops.clear();
        this.ops.addAll(ops);
    }

    @SuppressWarnings("unchecked")
    static CustomSelectContent fromMap(Map<String, Object> map) {
        CustomSelectContent content = new CustomSelectContent();
        if (map != null) {
            content.bgcSwitch = Boolean.TRUE.equals(map.get("BgcSwitch"));
            for (Map<String, Object> op : (List<Map<String, Object>>) map.getOrDefault("Ops", new ArrayList<>())) {
                SelectItem option = new SelectItem();
                option.setValue(String.valueOf(op.get("Value")));
                option.setLabel(new LocaleString(String.valueOf(op.get("Label"))));
                option.setBgc((String) op.get("Bgc"));
                content.ops.add(option);
            }
        }
        return content;
    }

    /** The designer map: {"BgcSwitch", "Ops": [{"Value", "Label"}]}. */
    Map<String, Object> toMap() {
        List<Map<String, Object>> options = new ArrayList<>();
        for (SelectItem op : ops) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("Value", op.getValue());
            option.put("Label", op.getLabel() == null ? null : op.getLabel().toString());
            option.put("Bgc", op.getBgc());
            options.add(option);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("BgcSwitch", bgcSwitch);
        map.put("Ops", options);
        return map;
    }
}
