// Stand-in for the platform's kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp: a business button of a form.
package kd.bos.nocode.ext.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class NoCodeBizButtonAp extends ControlAp<NoCodeBizButtonAp> {

    private String id;

    private String key;

    private LocaleString name;

    private String icon;

    private String operationType;

    private String triggerProcess;

    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(String name) {
        this.name = new LocaleString(name);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** "1" triggers a process. */
    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected void loaded() {
        id = str("Id");
        key = str("Key");
        name = new LocaleString(str("Name"));
        icon = str("Icon");
        operationType = str("OperationType");
        triggerProcess = str("TriggerProcess");
        index = num("Index");
    }

    /** The records the button is enabled for, as a filter of the REST API ("" or null: every record). */
    public String getEnableFilter() {
        return str("EnableFilter");
    }

    public void setEnableFilter(String enableFilter) {
        props.put("EnableFilter", enableFilter);
    }

    /** The runtime control the client shows. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("name", name == null ? null : name.toString());
        control.put("icon", icon);
        control.put("operationType", operationType);
        control.put("index", index);
        return control;
    }
}
