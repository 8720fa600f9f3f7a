// Stand-in for the platform's kd.bos.metadata.entity.EntityMetadata: the entity part of a form's designer metadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    private final String id;

    private final List<AbstractElement> items = new ArrayList<>();

    public EntityMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<AbstractElement> getItems() {
        return items;
    }
}
