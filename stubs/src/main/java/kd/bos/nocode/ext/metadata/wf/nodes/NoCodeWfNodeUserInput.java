// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput: a node where users fill in the record.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfUsers;

public class NoCodeWfNodeUserInput extends NoCodeWfNode {

    private NoCodeWfUsers inputUser = new NoCodeWfUsers();

    public NoCodeWfUsers getInputUser() {
        return inputUser;
    }

    public void setInputUser(NoCodeWfUsers inputUser) {
        this.inputUser = inputUser;
    }
}
