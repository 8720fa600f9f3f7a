// Stand-in for the platform's kd.bos.isv.ISVService: the developer (ISV) whose metadata the tenant makes.
package kd.bos.isv;

import kd.bos.context.RequestContext;

public final class ISVService {

    private ISVService() {
    }

    /** The stand-in tenant develops its own apps, so its ISV is the tenant. */
    public static ISVInfo getISVInfo() {
        return new ISVInfo(RequestContext.get().getTenantId());
    }
}
