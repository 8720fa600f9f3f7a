// Stand-in for the platform's kd.bos.permission.nocode.model.EntityPerm: a role's permissions on one form.
package kd.bos.permission.nocode.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityPerm {

    /** The entity that stands for every form of the app. */
    public static final String PUBLIC_ENTITY = "perm_nocode_publicentity";

    private String entityId;

    private String entityNumber;

    private final Map<String, PermItem> permItemMap = new LinkedHashMap<>();

    private DataRule dataRule;

    public EntityPerm(String number, String name) {
        this.entityNumber = number;
        this.entityId = number;
    }

    public static EntityPerm createPublicEntityInstance() {
        return new EntityPerm(PUBLIC_ENTITY, PUBLIC_ENTITY);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** Function permissions by permission item id. */
    public Map<String, PermItem> getPermItemMap() {
        return permItemMap;
    }

    public DataRule getDataRule() {
        return dataRule;
    }

    public void setDataRule(DataRule dataRule) {
        this.dataRule = dataRule;
    }
}
