// Stand-in for the platform's kd.bos.metadata.entity.EntityMetadata: the entity part of a form's designer metadata.
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import standin.Item;

public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items;

    @SuppressWarnings("unchecked")
    public EntityMetadata(Map<String, Object> part) {
        read(part);
        items = (List<EntityItem<?>>) (List<?>) Item.list(part.get("Items"), EntityItem.class);
        for (EntityItem<?> item : items) {
            if (item instanceof Entity) {
                for (EntityItem<?> child : items) {
                    if (item.getId() != null && item.getId().equals(child.getParentId())) {
                        ((Entity) item).getItems().add(child);
                    }
                }
            }
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Entity getRootEntity() {
        return (Entity) items.get(0);
    }

    public void setBizappId(String bizappId) {
        getRootEntity().toMap().put("BizappId", bizappId);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> part = new LinkedHashMap<>(meta);
        part.put("Items", Item.maps(items));
        return part;
    }

    public String getId() {
        return getRootEntity().getId();
    }
}
