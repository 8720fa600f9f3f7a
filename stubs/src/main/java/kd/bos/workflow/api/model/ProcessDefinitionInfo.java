// Stand-in for the platform's kd.bos.workflow.api.model.ProcessDefinitionInfo: the definition a process instance runs.
package kd.bos.workflow.api.model;

public class ProcessDefinitionInfo {

    private final Long id;

    private final String entityId;

    private final String data;

    public ProcessDefinitionInfo(Long id, String entityId, String data) {
        this.id = id;
        this.entityId = entityId;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getData() {
        return data;
    }
}
