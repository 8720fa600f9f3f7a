// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeModifierProp.
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.BasedataProp;

/** The last modifier of a no-code bill (a bos_user reference). */
public class NoCodeModifierProp extends BasedataProp {
}
