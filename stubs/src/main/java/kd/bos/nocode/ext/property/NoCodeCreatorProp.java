// Stand-in for the platform's kd.bos.nocode.ext.property.NoCodeCreatorProp.
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.BasedataProp;

/** The creator of a no-code bill (a bos_user reference). */
public class NoCodeCreatorProp extends BasedataProp {
}
