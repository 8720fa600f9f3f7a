/*
 * An expression context for workflow nodes that adds nothing to NoCodeExpBillCtx; its constructor
 * passes all four arguments straight to the parent.
 */
package kd.bos.nocode.wf;

import java.util.Map;

import kd.bos.nocode.express.NoCodeExpBillCtx;

/**
 * 工作流节点中的表达式上下文：流程所在单据的一条记录，variables 为流程变量（可为 null）
 */
public class WfExpressionBillCtx extends NoCodeExpBillCtx {

    public WfExpressionBillCtx(String entityNumber, Object pkId, String expression, Map<String, Object> variables) {
        super(entityNumber, pkId, expression, variables);
    }
}
