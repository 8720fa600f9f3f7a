// Stand-in for the platform's kd.bos.metadata.AbstractMetadata: one part of a form's designer metadata.
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractMetadata {

    /** The part's own keys, its items aside. */
    protected final Map<String, Object> meta = new LinkedHashMap<>();

    /** Keeps the part's own keys. */
    protected void read(Map<String, Object> part) {
        meta.putAll(part);
        meta.remove("Items");
    }

    public String getParentId() {
        Object parentId = meta.get("ParentId");
        return parentId == null ? null : parentId.toString();
    }
}
