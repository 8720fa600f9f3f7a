// Stand-in for the platform's kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConAp: a no-code advanced container.
package kd.bos.nocode.ext.metadata.form.container;

import kd.bos.metadata.form.container.AdvConAp;

public class NoCodeAdvConAp extends AdvConAp {
}
