// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.NoCodeEntryEntity: an entry (grid) of a no-code form.
package kd.bos.nocode.ext.metadata.entity;

import kd.bos.metadata.entity.Entity;

public class NoCodeEntryEntity extends Entity {
}
