// Stand-in for the platform's kd.bos.permission.nocode.model.PermItem: one function permission and the fields it excludes.
package kd.bos.permission.nocode.model;

import java.util.Collection;
import java.util.LinkedHashSet;

public class PermItem {

    private final String id;

    private final Collection<String> noPermProperties = new LinkedHashSet<>();

    public PermItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Collection<String> getNoPermProperties() {
        return noPermProperties;
    }
}
