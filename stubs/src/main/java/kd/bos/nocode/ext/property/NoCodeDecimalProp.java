// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeDecimalProp.
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.DecimalProp;

/** A no-code decimal field. */
public class NoCodeDecimalProp extends DecimalProp {
}
