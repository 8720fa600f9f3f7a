// Stand-in for the platform's kd.bos.entity.property.EntryProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** The rows of an entry grid. */
public class EntryProp extends DynamicCollectionProperty {
}
