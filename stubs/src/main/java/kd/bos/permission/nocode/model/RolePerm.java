// Stand-in for the platform's kd.bos.permission.nocode.model.RolePerm: a role with its permissions and assignees.
package kd.bos.permission.nocode.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RolePerm extends Role {

    private Map<String, EntityPerm> entityNumberPermMap = new LinkedHashMap<>();

    private Set<Long> assignUserIds = new LinkedHashSet<>();

    private Set<Long> assignOrgIds = new LinkedHashSet<>();

    private final Set<String> errors = new LinkedHashSet<>();

    public Map<String, EntityPerm> getEntityNumberPermMap() {
        return entityNumberPermMap;
    }

    public void setEntityNumberPermMap(Map<String, EntityPerm> entityNumberPermMap) {
        this.entityNumberPermMap = entityNumberPermMap;
    }

    public Set<Long> getAssignUserIds() {
        return assignUserIds;
    }

    public void setAssignUserIds(Set<Long> assignUserIds) {
        this.assignUserIds = assignUserIds;
    }

    public Set<Long> getAssignOrgIds() {
        return assignOrgIds;
    }

    public void setAssignOrgIds(Set<Long> assignOrgIds) {
        this.assignOrgIds = assignOrgIds;
    }

    /** What went wrong in the last save, copy or delete of the role. */
    public Set<String> getErrors() {
        return errors;
    }
}
