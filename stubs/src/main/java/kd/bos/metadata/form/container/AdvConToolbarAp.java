// Stand-in for the platform's kd.bos.metadata.form.container.AdvConToolbarAp: the toolbar of an advanced container.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConToolbarAp extends ControlAp<AdvConToolbarAp> {
}
