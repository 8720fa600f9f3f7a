// Stand-in for the platform's kd.bos.workflow.api.model.ProcessTemplate: a process template of an app.
package kd.bos.workflow.api.model;

public class ProcessTemplate {

    private Long id;

    private String appId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
