// Stand-in for the platform's kd.bos.nocode.utils.NcEntityTypeUtil: runtime entity helpers of no-code forms.
package kd.bos.nocode.utils;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import standin.Store;

public final class NcEntityTypeUtil {

    private NcEntityTypeUtil() {
    }

    public static Collection<String> queryTemplateAppIds() {
        return NoCodeTemplateUtil.queryTemplateAppIds();
    }

    /** The entity a form's data lives in (for a no-code form, the form itself). */
    public static String getRealBillEntityNumber(String formId) {
        return formId;
    }

    public static MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(getRealBillEntityNumber(formId));
    }

    public static BillEntityType getMainEntityType(String formId) {
        return (BillEntityType) getDataEntityType(formId);
    }

    public static IDataEntityProperty findProperty(MainEntityType type, String name) {
        return type.findProperty(name);
    }

    public static boolean existProperty(MainEntityType type, String name) {
        return type.findProperty(name) != null;
    }

    public static boolean isFormExist(String formId) {
        return Store.isDefined(formId);
    }

    /** A key converted to the type of the entity's primary key. */
    public static Object convertPKValueType(MainEntityType type, Object value) {
        return Store.key(type.getName(), value);
    }

    /** The primary key and the head fields of a form, comma-separated. */
    public static String getSelectPropertiesIncludePkId(String formId) {
        MainEntityType type = getDataEntityType(formId);
        StringBuilder select = new StringBuilder(type.getPrimaryKey().getName());
        type.getFields().keySet().forEach(name -> select.append(',').append(name));
        return select.toString();
    }

    /** The field that names a record: the bill number of a bill, else its name field. */
    public static String getBillDisplayPropertyName(IDataEntityType type) {
        if (type instanceof BillEntityType && ((BillEntityType) type).getBillNo() != null) {
            return ((BillEntityType) type).getBillNo();
        }
        return type.getProperties().containsKey("name") ? "name" : null;
    }
}
