// Stand-in for the platform's kd.bos.formula.excel.Expr: a node of a parsed formula.
package kd.bos.formula.excel;

/** A literal ({@code VALUE}: number, text, logical value or null), a variable, or an operator over two nodes. */
public final class Expr {

    public static final int VALUE = 0;

    public static final int VAR = 1;

    public static final int OP = 2;

    public final int kind;

    /** The literal, the variable name or the operator. */
    public final Object value;

    public final Expr left;

    public final Expr right;

    public Expr(int kind, Object value, Expr left, Expr right) {
        this.kind = kind;
        this.value = value;
        this.left = left;
        this.right = right;
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
        if (left != null) {
            left.accept(visitor);
            right.accept(visitor);
        }
    }
}
