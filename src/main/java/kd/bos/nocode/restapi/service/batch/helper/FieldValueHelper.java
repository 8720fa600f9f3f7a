/*
 * Turns a pending field's raw value into a list of typed values ready to write. The raw value is
 * first split into items by rawValues, and each item is trimmed, with blank ones dropped. convert
 * then maps the remaining items by the field's metadata type, throwing RestApiException for a
 * badly formatted number or date.
 */
package kd.bos.nocode.restapi.service.batch.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.utils.NcEntityTypeUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 待更新字段的新值按字段类型转换：空值得空列表；多选下拉、多选关联表单每个选项一项（字符串），
 * 数值为 BigDecimal，日期为 Date，关联表单为其主键，其余为文本
 */
public final class FieldValueHelper {

    /**
     * Tried in order with strict parsing, so a value with seconds, with minutes only, or with a
     * bare day is accepted, while out-of-range parts are rejected instead of rolled over.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private FieldValueHelper() {
    }

    public static List<Object> getConvertedFieldValues(PendingField pendingField) {
        IDataEntityProperty property = pendingField.getProperty();
        List<Object> values = new ArrayList<>();
        // getProperty must already be set on the pending field; this class never resolves it from
        // the field key.
        for (Object item : rawValues(pendingField.getValue(), isMultiValue(property))) {
            // Null items become blank and are dropped, so a null value gives an empty list.
            String text = item == null ? "" : item.toString().trim();
            if (!text.isEmpty()) {
                values.add(convert(property, text));
            }
        }
        return values;
    }

    private static boolean isMultiValue(IDataEntityProperty property) {
        return property instanceof NoCodeMulComboProp || property instanceof NoCodeMulRefBillProp;
    }

    private static Collection<?> rawValues(Object value, boolean multiValue) {
        // A collection is used as is, even for single-value fields, so each element is converted
        // separately.
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && multiValue) {
            // For example "a, b" on a multi-select field gives "a" and " b", and the caller trims
            // the second one.
            return Arrays.asList(value.toString().split(","));
        }
        return Collections.singletonList(value);
    }

    private static Object convert(IDataEntityProperty property, String text) {
        try {
            if (property instanceof DecimalProp) {
                return new BigDecimal(text);
            }
            if (property instanceof DateTimeProp) {
                return DateUtils.parseDateStrictly(text, DATE_PATTERNS);
            }
        } catch (NumberFormatException | ParseException e) {
            // Both parse failures report the field's display name and the offending text.
            throw new RestApiException(String.format("字段[%s]的值[%s]格式不正确", property.getDisplayName(), text));
        }
        // Multi-select reference values stay strings; a single reference is converted to the
        // primary key type of the referenced entity.
        if (property instanceof INoCodeRefBillProp && !isMultiValue(property)) {
            String billEntityId = ((INoCodeRefBillProp) property).getBillEntityId();
            return NcEntityTypeUtil.convertPKValueType(EntityMetadataCache.getDataEntityType(billEntityId), text);
        }
        // Every other type, multi-select values included, keeps the trimmed text.
        return text;
    }
}
