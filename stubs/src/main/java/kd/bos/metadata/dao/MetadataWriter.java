// Stand-in for the platform's kd.bos.metadata.dao.MetadataWriter: writes a form's designer metadata back and rebuilds
// its runtime entity.
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import standin.Designer;

public class MetadataWriter {

    public MetadataWriter(String modelType) {
    }

    public void save(boolean insert, FormMetadata formMetadata, EntityMetadata entityMetadata) {
        Map<String, Object> content = formMetadata.buildDesignMeta(null);
        content.put("entitymeta", entityMetadata.toMap());
        Designer.define(content);
    }
}
