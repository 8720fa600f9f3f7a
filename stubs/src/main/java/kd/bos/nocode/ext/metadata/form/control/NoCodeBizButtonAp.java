// Stand-in for the platform's kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp: a business button of a form.
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class NoCodeBizButtonAp {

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
}
