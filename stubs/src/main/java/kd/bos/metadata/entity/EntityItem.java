// Stand-in for the platform's kd.bos.metadata.entity.EntityItem: an entity or field of a form's designer metadata.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
}
