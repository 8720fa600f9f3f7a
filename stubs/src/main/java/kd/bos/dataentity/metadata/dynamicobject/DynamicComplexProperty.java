// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty.
package kd.bos.dataentity.metadata.dynamicobject;

/** A reference to one object of another entity, stored by its key under name + "_id". */
public class DynamicComplexProperty extends DynamicProperty {
}
