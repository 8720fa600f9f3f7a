// Stand-in for the platform's kd.bos.entity.EntryType: the row type of an entry grid.
package kd.bos.entity;

public class EntryType extends EntityType {
}
