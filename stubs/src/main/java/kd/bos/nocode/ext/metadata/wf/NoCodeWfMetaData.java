// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData: the nodes of a no-code process.
package kd.bos.nocode.ext.metadata.wf;

import java.util.ArrayList;
import java.util.List;

public class NoCodeWfMetaData {

    private final List<NoCodeWfNode> nodes = new ArrayList<>();

    public List<NoCodeWfNode> getNodes() {
        return nodes;
    }
}
