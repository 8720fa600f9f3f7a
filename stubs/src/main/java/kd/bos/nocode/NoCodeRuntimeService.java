// Stand-in for the platform's kd.bos.nocode.NoCodeRuntimeService: the formula runtime of no-code forms.
package kd.bos.nocode;

import kd.bos.exception.KDException;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.orm.query.QFilter;

public interface NoCodeRuntimeService {

    /** The value of the context's expression; an expression that cannot be evaluated throws. */
    Object getExpressionValue(NoCodeExpCtx ctx) throws KDException;

    /** The value of the context's expression, or the expression itself when it cannot be evaluated. */
    Object tryGetExpressionValue(NoCodeExpCtx ctx);

    /** Null when the expression evaluates, else the reason. */
    String checkExpression(NoCodeExpCtx ctx);

    /** A message text with the record's values filled in. */
    String getNotifyExpression(NoCodeExpCtx ctx);

    /** The filter of configured filter rows (JSON) on an entity, or null when there is none. */
    QFilter getQFilter(String entityNumber, String filterJson);
}
