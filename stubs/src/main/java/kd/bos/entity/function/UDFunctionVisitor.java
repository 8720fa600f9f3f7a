// Stand-in for the platform's kd.bos.entity.function.UDFunctionVisitor: the functions a formula calls.
package kd.bos.entity.function;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;

/** The stand-in engine parses no function calls, so a formula never names one. */
public class UDFunctionVisitor implements ExprVisitor {

    private final Set<String> funcNames = new HashSet<>();

    @Override
    public void visit(Expr expr) {
        // no node of the stand-in grammar is a function call
    }

    public Collection<String> getFuncNames() {
        return funcNames;
    }
}
