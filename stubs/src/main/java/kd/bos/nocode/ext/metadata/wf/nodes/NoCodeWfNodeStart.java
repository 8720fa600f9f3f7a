// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

public class NoCodeWfNodeStart extends NoCodeWfNode {
}
