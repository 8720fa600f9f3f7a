// Stand-in for the platform's kd.bos.form.FormConfig.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

public class FormConfig {

    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    /** The form's caption: the display name of its entity. */
    public LocaleString getCaption() {
        return EntityMetadataCache.getDataEntityType(entityTypeId).getDisplayName();
    }
}
