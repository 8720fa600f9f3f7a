// Stand-in for the platform's kd.bos.nocode.express.NoCodeExpBillCtx: an expression over one record of a form.
package kd.bos.nocode.express;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeKey = "type", typeName = "bill")
public class NoCodeExpBillCtx extends NoCodeExpCtx {

    private final String entityNumber;

    private final Object pkId;

    @JSONCreator
    public NoCodeExpBillCtx(@JSONField(name = "entityNumber") String entityNumber, @JSONField(name = "pkId") Object pkId,
                            @JSONField(name = "expression") String expression,
                            @JSONField(name = "customParam") Map<String, Object> customParam) {
        super(expression, customParam);
        this.entityNumber = entityNumber;
        this.pkId = pkId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getPkId() {
        return pkId;
    }
}
