// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit: an approval node.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfUsers;
import kd.bos.nocode.restapi.api.model.DecisionOption;

public class NoCodeWfNodeAudit extends NoCodeWfNode {

    private NoCodeWfUsers auditUser = new NoCodeWfUsers();

    private List<DecisionOption> decisionOptions = new ArrayList<>();

    public NoCodeWfUsers getAuditUser() {
        return auditUser;
    }

    public void setAuditUser(NoCodeWfUsers auditUser) {
        this.auditUser = auditUser;
    }

    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }
}
