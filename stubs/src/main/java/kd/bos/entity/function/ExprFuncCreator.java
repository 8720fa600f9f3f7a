// Stand-in for the platform's kd.bos.entity.function.ExprFuncCreator: user functions of a formula from the library.
package kd.bos.entity.function;

import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public final class ExprFuncCreator {

    private ExprFuncCreator() {
    }

    /** The stand-in library holds no functions: a formula naming one cannot run. */
    public static BOSUDFunction[] createUDFunctions(Set<String> names, FunctionManage library, Object context) {
        if (!names.isEmpty()) {
            throw new FormulaException("未定义的函数：" + names);
        }
        return new BOSUDFunction[0];
    }
}
