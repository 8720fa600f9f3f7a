// Stand-in for the platform's kd.bos.entity.property.BillTypeProp.
package kd.bos.entity.property;

/** A reference to a bill type. */
public class BillTypeProp extends BasedataProp {
}
