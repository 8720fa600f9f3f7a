// Stand-in for the platform's kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper: reads a process model's nodes.
package kd.bos.nocode.ext.metadata.wf;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;

public final class NoCodeWfMetaHelper {

    private NoCodeWfMetaHelper() {
    }

    /** A model {"nodes": [{"_Type_": node class simple name, "id", "name", "parentId", ...}]}. */
    @SuppressWarnings("unchecked")
    public static NoCodeWfMetaData deserializeFromMap(Map<String, Object> model, Object options) {
        NoCodeWfMetaData metaData = new NoCodeWfMetaData();
        for (Map<String, Object> node : (List<Map<String, Object>>) model.get("nodes")) {
            Class<? extends NoCodeWfNode> type = NoCodeWfNode.class;
            try {
                type = (Class<? extends NoCodeWfNode>) Class.forName(NoCodeWfNodeStart.class.getPackage().getName()
                    + "." + node.get("_Type_"));
            } catch (ClassNotFoundException e) {
                // a node kind the stand-in does not model stays a plain node
            }
            metaData.getNodes().add(JSON.parseObject(JSON.toJSONString(node), type));
        }
        return metaData;
    }

    public static NoCodeWfNodeStart getStartNode(NoCodeWfMetaData metaData) {
        return find(metaData, NoCodeWfNodeStart.class);
    }

    public static NoCodeWfNodeEnd getEndNode(NoCodeWfMetaData metaData) {
        return find(metaData, NoCodeWfNodeEnd.class);
    }

    private static <T> T find(NoCodeWfMetaData metaData, Class<T> type) {
        return metaData.getNodes().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
