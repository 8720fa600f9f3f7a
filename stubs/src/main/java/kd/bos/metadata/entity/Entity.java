// Stand-in for the platform's kd.bos.metadata.entity.Entity: an entity (main entity or entry) with its fields and operations.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.operation.Operation;
import standin.Item;

public class Entity extends EntityItem<Entity> {

    private final List<EntityItem<?>> items = new ArrayList<>();

    private List<Operation> operations;

    /** The fields and entries whose parent is this entity. */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    public List<Operation> getOperations() {
        if (operations == null) {
            operations = Item.list(props.get("Operations"), Operation.class);
        }
        return operations;
    }

    public void setTemplate(boolean template) {
        props.put("Template", template);
    }

    @Override
    public Map<String, Object> toMap() {
        if (!getOperations().isEmpty()) {
            props.put("Operations", Item.maps(operations));
        }
        return props;
    }
}
