// Stand-in for the platform's kd.bos.metadata.entity.commonfield.ComboField (only its class name is used).
package kd.bos.metadata.entity.commonfield;

public class ComboField {
}
