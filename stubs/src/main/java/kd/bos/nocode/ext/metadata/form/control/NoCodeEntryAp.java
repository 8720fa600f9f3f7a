// Stand-in for the platform's kd.bos.nocode.ext.metadata.form.control.NoCodeEntryAp: the grid of an entry.
package kd.bos.nocode.ext.metadata.form.control;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;

public class NoCodeEntryAp extends ControlAp<NoCodeEntryAp> {

    private EntityItem<?> entry;

    /** The entry entity the grid shows (the entity item with the grid's id). */
    public EntityItem<?> getEntry() {
        return entry;
    }

    public void setEntry(EntityItem<?> entry) {
        this.entry = entry;
    }

    public int getColumnSpan() {
        return num("ColumnSpan");
    }

    /** Shown unless the designer turned it off. */
    public boolean isShowBatImportBtn() {
        return !Boolean.FALSE.equals(props.get("ShowBatImportBtn"));
    }

    public boolean isShowBatExportBtn() {
        return !Boolean.FALSE.equals(props.get("ShowBatExportBtn"));
    }
}
