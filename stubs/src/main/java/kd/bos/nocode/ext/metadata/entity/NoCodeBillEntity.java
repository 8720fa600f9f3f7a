// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity: the main entity of a no-code form.
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.Entity;

public class NoCodeBillEntity extends Entity {
}
