// Stand-in for the platform's kd.bos.entity.property.FlexProp.
package kd.bos.entity.property;

/** A flexible-field reference. */
public class FlexProp extends BasedataProp {
}
