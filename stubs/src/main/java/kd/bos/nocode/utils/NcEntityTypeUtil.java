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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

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

    /** Most rows one form may hold. */
    private static final int MAX_RECORD_COUNT = 100000;

    /** The field type the no-code front end knows a property by. */
    public static String getDataType(IDataEntityProperty property) {
        if (property instanceof INoCodeRefBillProp) {
            String entity = ((INoCodeRefBillProp) property).getBillEntityNumber();
            return "bos_user".equals(entity) ? "user" : "bos_org".equals(entity) ? "org" : "refbill";
        }
        if (property instanceof ComboProp) {
            return property instanceof NoCodeMulComboProp ? "combo-multi" : "combo";
        }
        if (property instanceof DecimalProp || property instanceof IntegerProp || property instanceof LongProp) {
            return "number";
        }
        if (property instanceof DateTimeProp) {
            return "date";
        }
        if (property instanceof PictureProp) {
            return "image";
        }
        if (property instanceof AttachmentProp) {
            return "attachment";
        }
        if (property instanceof NoCodeCreatorProp || property instanceof NoCodeModifierProp) {
            return "creator";
        }
        return property instanceof TextProp ? "text" : "unknown";
    }

    /** The simple fields of an entity (all of them, or those named), that a reference can show. */
    public static List<ShowColumnInfo> getShowColumns(String entityNumber, Set<String> fieldKeys) {
        List<ShowColumnInfo> columns = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property != type.getPrimaryKey() && property instanceof DynamicSimpleProperty
                && (fieldKeys == null || fieldKeys.contains(property.getName()))) {
                columns.add(new ShowColumnInfo(property.getName(), property.getDisplayName().getLocaleValue()));
            }
        }
        return columns;
    }

    /** The options of a drop-down field of a form. */
    public static List<ValueMapItem> getSelectItems(String formId, String fieldKey) {
        IDataEntityProperty property = getDataEntityType(formId).getProperty(fieldKey);
        return property instanceof ComboProp ? ((ComboProp) property).getComboItems() : new ArrayList<>();
    }

    /** Blank when the form can take addCount more rows, otherwise why not. */
    public static String checkRecordCount(String formId, int addCount) {
        int count = Store.rows(getRealBillEntityNumber(formId)).size();
        return count + addCount > MAX_RECORD_COUNT
            ? String.format("表单数据量超过上限%d条，当前%d条，本次新增%d条。", MAX_RECORD_COUNT, count, addCount) : "";
    }

    /** The field that names a record: the bill number of a bill, else its name field. */
    public static String getBillDisplayPropertyName(IDataEntityType type) {
        if (type instanceof BillEntityType && ((BillEntityType) type).getBillNo() != null) {
            return ((BillEntityType) type).getBillNo();
        }
        return type.getProperties().containsKey("name") ? "name" : null;
    }
}
