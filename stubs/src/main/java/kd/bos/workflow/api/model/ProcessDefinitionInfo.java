// Stand-in for the platform's kd.bos.workflow.api.model.ProcessDefinitionInfo: a deployed process and its model JSON.
package kd.bos.workflow.api.model;

public class ProcessDefinitionInfo {

    private Long id;

    private String entityId;

    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
