// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: runtime entity types by form id.
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Store;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }

    /** A type with just the primary key and the named properties of the entity. */
    public static MainEntityType getSubDataEntityType(String entityNumber, Set<String> properties) {
        MainEntityType full = Store.type(entityNumber);
        MainEntityType sub = full instanceof BillEntityType ? new BillEntityType() : new MainEntityType();
        sub.setName(full.getName());
        sub.setAlias(full.getAlias());
        sub.setDisplayName(full.getDisplayName());
        sub.setPrimaryKey(full.getPrimaryKey());
        for (IDataEntityProperty property : full.getProperties()) {
            if (property == full.getPrimaryKey() || properties.contains(property.getName())) {
                sub.getProperties().add(property);
            }
        }
        return sub;
    }

    public static void removeDataEntityTypeLocalCache(String entityNumber) {
        // types are rebuilt from their definitions whenever one changes
    }
}
