// Stand-in for the platform's kd.bos.dataentity.trace.EntityTraceSpan: tags of one span, logged when it closes.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(EntityTraceSpan.class);

    private final String name;

    private final Map<String, Object> tags = new LinkedHashMap<>();

    private Throwable error;

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    /** Records the error of the traced work; the caller decides whether it goes on. */
    public void throwException(Throwable e) {
        error = e;
    }

    @Override
    public void close() {
        if (error != null) {
            LOG.warn("span {} {} failed: {}", name, tags, error.toString());
        } else {
            LOG.debug("span {} {}", name, tags);
        }
    }
}
