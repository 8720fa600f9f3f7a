// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.NoCodeWfNode: one node of a no-code process.
package kd.bos.nocode.ext.metadata.wf;

public class NoCodeWfNode {

    private String id;

    private String name;

    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The node this one follows. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
