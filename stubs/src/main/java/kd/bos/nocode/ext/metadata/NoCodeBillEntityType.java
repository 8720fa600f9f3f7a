// Stand-in for the platform's kd.bos.nocode.ext.metadata.NoCodeBillEntityType: the runtime type of a no-code form.
package kd.bos.nocode.ext.metadata;

import kd.bos.entity.BillEntityType;

public class NoCodeBillEntityType extends BillEntityType {
}
