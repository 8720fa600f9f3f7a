// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeMulComboProp.
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.ComboProp;

/** A no-code multi-select drop-down: the stored value lists item values, comma separated. */
public class NoCodeMulComboProp extends ComboProp {
}
