// Stand-in for the platform's kd.bos.nocode.express.NoCodeExpCtx: an expression and the values of its variables.
package kd.bos.nocode.express;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

/** Read from JSON as {"expression", "customParam"}, or as a bill context with "type": "bill" first. */
@JSONType(typeKey = "type", seeAlso = NoCodeExpBillCtx.class)
public class NoCodeExpCtx {

    private final String expression;

    private final Map<String, Object> customParam;

    /** customParam: the caller's variables by name (null for none); the runtime also keeps its own entries there. */
    @JSONCreator
    public NoCodeExpCtx(@JSONField(name = "expression") String expression,
                        @JSONField(name = "customParam") Map<String, Object> customParam) {
        this.expression = expression;
        this.customParam = customParam == null ? new HashMap<>() : customParam;
    }

    public String getExpression() {
        return expression;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public Object getVarValue(String name) {
        return customParam.get(name);
    }
}
