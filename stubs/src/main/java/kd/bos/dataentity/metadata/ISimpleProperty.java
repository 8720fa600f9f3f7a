// Stand-in for the platform's kd.bos.dataentity.metadata.ISimpleProperty.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
