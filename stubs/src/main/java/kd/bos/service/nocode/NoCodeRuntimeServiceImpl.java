// Stand-in for the platform's kd.bos.service.nocode.NoCodeRuntimeServiceImpl: the base the module's runtime extends.
package kd.bos.service.nocode;

import kd.bos.entity.function.FunctionManage;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.express.NoCodeExpCtx;

/** Only the members the module's extension calls or overrides; the extension serves the interface. */
public abstract class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {

    private static final FunctionManage FUNCTIONS = new FunctionManage();

    protected abstract String mockExpression(NoCodeExpCtx ctx);

    protected FunctionManage getFuncLib() {
        return FUNCTIONS;
    }

    /** A variable's value as the engine takes it. */
    protected Object formatVarValue(Object value, NoCodeExpCtx ctx) {
        return value;
    }
}
