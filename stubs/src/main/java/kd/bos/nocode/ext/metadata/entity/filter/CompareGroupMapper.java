// Stand-in for the platform's kd.bos.nocode.ext.metadata.entity.filter.CompareGroupMapper: compare groups of fields.
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

public final class CompareGroupMapper {

    private static final String[][] FIELD_GROUPS = {{"nocodetextfield", "text"}, {"nocodedecimalfield", "number"},
        {"nocodedatefield", "date"}, {"combofield", "combo"}, {"nocodeselectitemfield", "combo"},
        {"nocoderefbillfield", "refbill"}, {"nocodemulrefbillfield", "refbill"}, {"nocodecreatorfield", "user"},
        {"orgfield", "org"}, {"nocodeimageuploadfield", "image"}, {"nocodeattachmentuploadfield", "attachment"}};

    private CompareGroupMapper() {
    }

    public static String getCompareGroupId(IDataEntityProperty property) {
        if (property instanceof AttachmentProp) {
            return "attachment";
        }
        if (property instanceof INoCodeRefBillProp) {
            return "refbill";
        }
        if (property instanceof BasedataProp) {
            return "bos_user".equals(((BasedataProp) property).getBaseEntityId()) ? "user" : "org";
        }
        if (property instanceof ComboProp) {
            return "combo";
        }
        if (property instanceof DecimalProp) {
            return "number";
        }
        if (property instanceof DateTimeProp) {
            return "date";
        }
        if (property instanceof PictureProp) {
            return "image";
        }
        return "text";
    }

    /** The compare types of each field type, keyed by the lower-case class name of the field. */
    public static Map<String, Object> getCompareTypesForQueryResult() {
        Map<String, Object> result = new LinkedHashMap<>();
        NoCodeFilterMetadata metadata = NoCodeFilterMetadata.get();
        for (String[] fieldGroup : FIELD_GROUPS) {
            result.put(fieldGroup[0], metadata.getCompareTypeDTOList(metadata.getCompareTypes(fieldGroup[1])));
        }
        return result;
    }
}
