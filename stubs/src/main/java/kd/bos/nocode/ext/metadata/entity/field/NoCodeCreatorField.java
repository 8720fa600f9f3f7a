// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField (its class name names the field type).
package kd.bos.nocode.ext.metadata.entity.field;

public class NoCodeCreatorField {
}
