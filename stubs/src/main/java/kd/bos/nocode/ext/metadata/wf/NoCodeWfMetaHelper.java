// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper: reads a process model.
package kd.bos.nocode.ext.metadata.wf;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;

public final class NoCodeWfMetaHelper {

    private NoCodeWfMetaHelper() {
    }

    /** A model {"nodes": [{"_Type_": node class simple name, "id": ..., ...}]}. */
    @SuppressWarnings("unchecked")
    public static NoCodeWfMetaData deserializeFromMap(Map<String, Object> model, Object context) {
        NoCodeWfMetaData data = new NoCodeWfMetaData();
        for (Map<String, Object> node : (List<Map<String, Object>>) model.get("nodes")) {
            Class<? extends NoCodeWfNode> type = "NoCodeWfNodeUserInput".equals(node.get("_Type_"))
                ? NoCodeWfNodeUserInput.class : NoCodeWfNode.class;
            data.getNodes().add(JSON.parseObject(JSON.toJSONString(node), type));
        }
        return data;
    }
}
