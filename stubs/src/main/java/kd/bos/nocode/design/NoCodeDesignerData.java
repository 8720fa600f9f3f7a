// Stand-in for the platform's kd.bos.nocode.design.NoCodeDesignerData: the no-code designer's actions on forms.
package kd.bos.nocode.design;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class NoCodeDesignerData {

    /** Enables the form (the platform does it in the background; the stand-in at once). */
    public void enableFormAsync(String appId, String formId) {
        DynamicObject meta = Store.find("bos_formmeta", formId);
        if (meta != null && !meta.getBoolean("enabled")) {
            meta.set("enabled", true);
            Store.save(meta);
        }
    }
}
