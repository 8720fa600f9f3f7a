// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput: a node where users fill in the record.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

public class NoCodeWfNodeUserInput extends NoCodeWfNode {

    private InputUser inputUser = new InputUser();

    public InputUser getInputUser() {
        return inputUser;
    }

    public void setInputUser(InputUser inputUser) {
        this.inputUser = inputUser;
    }

    /** The users of the node. */
    public static class InputUser {

        private List<String> person = new ArrayList<>();

        public List<String> getPerson() {
            return person;
        }

        public void setPerson(List<String> person) {
            this.person = person;
        }
    }
}
