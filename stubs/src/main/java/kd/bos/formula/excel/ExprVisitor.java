// Stand-in for the platform's kd.bos.formula.excel.ExprVisitor: visits each node of a parsed formula.
package kd.bos.formula.excel;

public interface ExprVisitor {

    void visit(Expr expr);
}
