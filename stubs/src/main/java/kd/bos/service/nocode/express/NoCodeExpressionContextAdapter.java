// Stand-in for the platform's kd.bos.service.nocode.express.NoCodeExpressionContextAdapter: a context for functions.
package kd.bos.service.nocode.express;

import kd.bos.nocode.express.NoCodeExpCtx;

public class NoCodeExpressionContextAdapter {

    private final NoCodeExpCtx ctx;

    public NoCodeExpressionContextAdapter(NoCodeExpCtx ctx) {
        this.ctx = ctx;
    }
}
