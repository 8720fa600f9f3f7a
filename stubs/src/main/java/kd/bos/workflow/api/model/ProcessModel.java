// Stand-in for the platform's kd.bos.workflow.api.model.ProcessModel: a process model of a form.
package kd.bos.workflow.api.model;

public class ProcessModel {

    private Long id;

    private String name;

    private String appId;

    private String entityId;

    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The form whose records the process runs on. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The no-code process metadata as JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
