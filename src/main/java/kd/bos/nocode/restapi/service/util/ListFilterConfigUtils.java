/*
 * Builds the filter metadata that a list's REST API exposes and turns saved filter rows back into
 * queries. getFilterColumns and getFilterColumn collect the main entity's filterable fields
 * through getFilterFields and describe each one with createFilterColumn as a map of field name,
 * caption, optional enum items and allowed compare types, and bos_adminorg gets an extra synthetic
 * parent column. Saved rows are maps holding fieldName, compareType and value; buildFilter turns
 * them into a filter string, toFilterCondition turns them into a FilterCondition, and
 * clearInvalidFilterRows prunes rows the field no longer supports. getNeedParseFields and
 * parseExpression rewrite each row's value into a list in place and handle ${model.…} placeholders
 * in it.
 */
package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.entity.filter.CompareGroupMapper;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.CompareTypeDto;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.util.ComboItemUtils;
import kd.bos.nocode.restapi.filter.SimpleFilterRowConverterManager;
import kd.bos.nocode.restapi.filter.impl.RestApiFilterBuilder;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.util.CollectionUtils;

/**
 * description: 列表过滤配置工具类
 */
public class ListFilterConfigUtils {

    private static final Log log = LogFactory.getLog(ListFilterConfigUtils.class);

    private ListFilterConfigUtils() {
    }


    /**
     * Map key for the field name, shared by the column maps built here and the saved filter rows
     * read back in toFilterCondition and clearInvalidCompareType.
     */
    public static final String FIELD_NAME = "fieldName";


    public static final String RULEID = "ruleid";
    /**
     * 组织管理界面，上级组织
     */
    public static final String STRUTURE_VIEWPARENT_NAME = "structure.viewparent.name";

    public static List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType) {
        return getFilterColumns(dataEntityType, false);
    }

    public static List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType, boolean expandRefBill) {
        return getFilterColumns(dataEntityType, expandRefBill, new ArrayList<>());
    }

    /**
     * The entity type is cast to MainEntityType, so any other entity type fails with a
     * ClassCastException before any field is read.
     */
    public static List<Map<String, Object>> getFilterColumns(IDataEntityType dataEntityType, boolean expandRefBill, List<String> fieldKeys) {
        MainEntityType mainType = (MainEntityType) dataEntityType;
        List<FilterField> filterFields = getFilterFields(mainType, expandRefBill, fieldKeys);
        List<Map<String, Object>> filterColumns = filterFields.stream()
                .map(ListFilterConfigUtils::createFilterColumn)
                .collect(Collectors.toList());

        // For bos_adminorg, matched ignoring case, a synthetic column named parent is appended
        // after the real field columns.
        if (dataEntityType.getName().equalsIgnoreCase("bos_adminorg")) {
            filterColumns.add(getOrgParentField());
        }
        return filterColumns;
    }

    public static Map<String, Object> getFilterColumn(IDataEntityType dataEntityType, String fieldName) {
        // On bos_adminorg a request for structure.viewparent.name returns the synthetic column,
        // whose fieldName is parent rather than the requested name.
        if (dataEntityType.getName().equalsIgnoreCase("bos_adminorg") && STRUTURE_VIEWPARENT_NAME.equalsIgnoreCase(fieldName)) {
            return getOrgParentField();
        }
        MainEntityType mainType = (MainEntityType) dataEntityType;
        // Searches the default field set, with no ref-bill expansion and no key list, and matches
        // the full field name ignoring case. The first match wins, and null is returned when
        // nothing matches.
        List<FilterField> filterFields = getFilterFields(mainType);
        return filterFields.stream()
                .filter(filterField -> filterField.getFullFieldName().equalsIgnoreCase(fieldName))
                .findFirst()
                .map(ListFilterConfigUtils::createFilterColumn)
                .orElse(null);
    }

    private static Map<String, Object> getOrgParentField() {
        // The parent column borrows the compare group of a plain TextProp, so it offers the same
        // operators as a text field and carries no enum items.
        String compareGroupId = CompareGroupMapper.getCompareGroupId(new TextProp());
        List<CompareType> myCompareTypes = getCompareTypes(compareGroupId);
        List<CompareTypeDto> compareTypeDTOList = NoCodeFilterMetadata.get().getCompareTypeDTOList(myCompareTypes);

        Map<String, Object> filterColumn = new HashMap<>(3);
        filterColumn.put(FIELD_NAME, "parent");

        filterColumn.put("fieldCaption", "上级组织");

        filterColumn.put("compareTypes", compareTypeDTOList);
        return filterColumn;
    }

    public static List<FilterField> getFilterFields(IDataEntityType dataEntityType) {
        return getFilterFields(dataEntityType, false);
    }

    public static List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean expandRefBill) {
        return getFilterFields(dataEntityType, expandRefBill, new ArrayList<>());
    }

    /**
     * Keeps a direct field only when it implements IFieldHandle, belongs to the header rather than
     * an EntryType, and is not desensitized for the current language in the LIST scene. The
     * initial capacity of 50 is only a sizing hint.
     */
    public static List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean expandRefBill, List<String> fieldKeys) {
        List<FilterField> filterFieldList = new ArrayList<>(50);
        MainEntityType mainType = (MainEntityType) dataEntityType;
        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(dataEntityType.getName(), expandRefBill, fieldKeys);
        for (IDataEntityProperty fieldProp : fields.values()) {
            if (!(fieldProp instanceof IFieldHandle)) {
                continue;
            }
            IDataEntityType parentType = fieldProp.getParent();
            if (parentType instanceof EntryType) {
                // 过滤掉明细字段
                continue;
            }
            if (PrivacyCenterUtils.isDesensitizeField(fieldProp, Lang.get().toString(), "LIST")) {
                continue;
            }
            // One property can yield several FilterFields. Those whose property alias is empty are
            // dropped before they are added.
            List<FilterField> list = ((IFieldHandle) fieldProp).createFilterFields(mainType);
            list.removeIf(FilterField::isFieldPropAliasEmpty);
            filterFieldList.addAll(list);
        }
        return filterFieldList;
    }


    private static Map<String, Object> createFilterColumn(FilterField field) {
        Map<String, Object> map = new HashMap<>(10);
        map.put(FIELD_NAME, field.getFullFieldName());

        // 字段名称
        map.put("fieldCaption", getFieldCaption(field));

        IDataEntityProperty fieldProp = field.getFieldProp();

        // 字段控件类型
        String type = ((IFieldHandle) fieldProp).getFilterControlType();
        // A text control is replaced by the field's base-data control type when one is set. The
        // resulting type only decides whether enum items are added and is not itself stored in the
        // map.
        if ("text".equals(type) && StringUtils.isNotEmpty(field.getBaseDataFilterControlType())) {
            type = field.getBaseDataFilterControlType();
        }
        if ("enum".equals(type)) {
            map.put("items", ComboItemUtils.buildComboItemsVO(field.getComboItems()));
        }

        // The compare group comes from the field's own property, so every FilterField produced
        // from one property gets the same compare types.
        String compareGroupId = CompareGroupMapper.getCompareGroupId(fieldProp);
        List<CompareType> myCompareTypes = getCompareTypes(compareGroupId);
        List<CompareTypeDto> compareTypeDTOList = NoCodeFilterMetadata.get().getCompareTypeDTOList(myCompareTypes);

        map.put("compareTypes", compareTypeDTOList);
        return map;
    }

    private static String getFieldCaption(FilterField field) {
        if (field.getSrcFieldProp() instanceof NoCodeRefBillProp) {
            // For a NoCodeRefBillProp source, the locale caption is cut at its first dot, so
            // "Order.Amount" becomes "Order". Other fields use the caption's toString.
            return field.getCaption().getLocaleValue().split("\\.")[0];
        }
        return field.getCaption().toString();
    }


    private static List<CompareType> getCompareTypes(String compareGroupId) {
        // The metadata's compare types are copied into a new list, so callers get their own list
        // rather than the one NoCodeFilterMetadata returned.
        List<CompareType> compareTypes = new ArrayList<>(50);
        compareTypes.addAll(NoCodeFilterMetadata.get().getCompareTypes(compareGroupId));
        return compareTypes;
    }

    public static String buildFilter(List<Map<String, Object>> filterRows, String entityNumber) {
        // 转换表单编码
        entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
        List<FilterItem> filterItems = FilterBuilderUtils.convert(filterRows);
        return RestApiFilterBuilder.getInstance().buildFilter(filterItems, entityNumber);
    }

    /**
     * A String is parsed as a JSON array. Any other value is cast without checking its elements
     * and returned as is, so null comes back as null.
     */
    public static List<Map<String, Object>> getValueList(Object value) {
        List<Map<String, Object>> valueList;
        if (value instanceof String) {
            valueList = (List) SerializationUtils.fromJsonStringToList((String) value, Object.class);
        } else {
            valueList = (List<Map<String, Object>>) value;
        }

        return valueList;
    }

    public static FilterCondition toFilterCondition(String formId, List<Map<String, Object>> filterRows) {
        FilterCondition filterCondition = new FilterCondition();
        filterRows.stream()
                .flatMap(row -> getSimpleFilterRowStream(formId, row))
                .forEach(filterCondition::addFilterRow);
        return filterCondition;
    }

    /**
     * Unlike parseExpression, this reads value directly as a list, so a row whose value is still a
     * JSON string fails the cast here.
     */
    private static Stream<? extends SimpleFilterRow> getSimpleFilterRowStream(String formId, Map<String, Object> row) {
        String fieldName = (String) row.get(FIELD_NAME);
        String compareTypeId = (String) row.get("compareType");
        List<Object> valueList = (List<Object>) row.get("value");
        CompareTypeEnum compareType = CompareTypeEnum.getById(compareTypeId);
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
        IDataEntityProperty fieldProp = NcEntityTypeUtil.findProperty(dt, fieldName);
        // When no converter is registered for the property and compare type pair, the row produces
        // no filter rows and is dropped without notice. A converter may also return several rows
        // for one saved row.
        List<SimpleFilterRow> filterRowList = SimpleFilterRowConverterManager.getConverter(fieldProp, compareType)
                .map(c -> c.convert(fieldProp, compareType, valueList))
                .orElseGet(() -> new ArrayList(0));
        return filterRowList.stream();
    }

    public static void clearInvalidFilterRows(String formId, List<Map<String, Object>> configuredFilterItems) {
        if (CollectionUtils.isEmpty(configuredFilterItems)) {
            return;
        }
        // clearNoExistField runs before the compare-type check, which then looks up each remaining
        // item's property by its field name.
        ListConfigUtils.clearNoExistField(formId, configuredFilterItems);
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(formId);
        configuredFilterItems.removeIf(item -> clearInvalidCompareType(dt, item));
    }

    /**
     * Returns true when the item should be removed, meaning its compareType id is not among the
     * ids of the field's compare group. A missing compareType counts as invalid unless the group
     * contains a null id.
     */
    private static boolean clearInvalidCompareType(MainEntityType dt, Map<String, Object> item) {
        String fieldName = (String) item.get(FIELD_NAME);
        String compareType = (String) item.get("compareType");
        IDataEntityProperty field = NcEntityTypeUtil.findProperty(dt, fieldName);
        String compareGroupId = CompareGroupMapper.getCompareGroupId(field);
        List<CompareType> compareTypes = NoCodeFilterMetadata.get().getCompareTypes(compareGroupId);
        List<String> idList = compareTypes.stream().map(CompareType::getId).collect(Collectors.toList());
        return !idList.contains(compareType);
    }


    public static void parseExpression(List<Map<String, Object>> filterInfos, String formId, DynamicObject model) {
        for (Map<String, Object> map : filterInfos) {
            Object value = map.get("value");
            List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);
            // The parsed list is written back into the row, so the caller's maps end up holding
            // lists even when they held JSON strings.
            map.put("value", valueList);
            for (Map<String, Object> val : valueList) {
                if (!(val.get("fieldValue") instanceof String)) {
                    continue;
                }
                String fieldValue = (String) val.get("fieldValue");
                if (fieldValue.contains("${model")) {
                    // 是表达式，则需要替换掉，且表达式只能使用一个，不能用数学运算符号
                    fieldValue = fieldValue.replace("${model.", "");
                    fieldValue = fieldValue.replace("}", "");
                    Object result = model.get(fieldValue);
                    val.put("fieldValue", result);
                }
            }
        }
    }


    /**
     * Extracts the same keys that parseExpression would pass to model.get, collected in a set so
     * duplicates collapse. Like parseExpression, it also rewrites each row's value into a parsed
     * list in place.
     */
    public static Set<String> getNeedParseFields(List<Map<String, Object>> filterInfos) {
        Set<String> needParseFields = new HashSet<>(32);
        for (Map<String, Object> map : filterInfos) {
            Object value = map.get("value");
            List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);
            map.put("value", valueList);
            for (Map<String, Object> val : valueList) {
                if (val.get("fieldValue") instanceof String) {
                    String fieldValue = (String) val.get("fieldValue");
                    if (fieldValue.contains("${model")) {
                        // 是表达式，需要记录到集合中
                        fieldValue = fieldValue.replace("${model.", "");
                        fieldValue = fieldValue.replace("}", "");
                        needParseFields.add(fieldValue);
                    }
                }

            }
        }
        return needParseFields;
    }


}
