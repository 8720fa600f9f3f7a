// Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: designer metadata kept in memory by form id.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class MetadataDao {

    private MetadataDao() {
    }

    public static String getAppIdByFormId(String formId) {
        DynamicObject meta = Store.find("bos_formmeta", formId);
        return meta == null ? null : meta.getString("bizappid");
    }
}
