// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNode: a node of a no-code process.
package kd.bos.nocode.ext.metadata.wf.nodes;

public class NoCodeWfNode {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
