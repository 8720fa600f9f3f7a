// Stand-in for the platform's kd.bos.dataentity.trace.EntityTracer: spans written to the log.
package kd.bos.dataentity.trace;

public final class EntityTracer {

    /** Realtime tracing is on when the stand-in runs with -Dstandin.debug=true. */
    private static final boolean REALTIME = Boolean.getBoolean("standin.debug");

    private EntityTracer() {
    }

    public static boolean isRealtime() {
        return REALTIME;
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type + "/" + name);
    }
}
