// Stand-in for the platform's kd.bos.workflow.api.model.ProcessModel: a process model of a form.
package kd.bos.workflow.api.model;

public class ProcessModel {

    private String entityId;

    private String appId;

    private String data;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
