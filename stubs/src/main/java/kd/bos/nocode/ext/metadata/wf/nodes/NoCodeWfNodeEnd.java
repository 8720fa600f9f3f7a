// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

public class NoCodeWfNodeEnd extends NoCodeWfNode {
}
