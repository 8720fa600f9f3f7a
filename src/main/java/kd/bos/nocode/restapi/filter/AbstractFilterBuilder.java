/*
 * Turns filter rows into one filter string whose conditions are joined with AND. It works either
 * against an entity's metadata or, when there is no entity, against plain field names and process
 * or model variables. Each row's compare type picks the route: a blank class name builds the
 * condition from the row's values, and any other class name hands the row to a processor class.
 * Rows that render to nothing, or only to brackets, are dropped, and every failure is logged and
 * rethrown as KDBizException. Subclasses supply the entity-bound renderers and the final check of
 * the joined string.
 */
package kd.bos.nocode.restapi.filter;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.util.WfFieldTypeUtils;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.util.CollectionUtils;

/**
 * Subclasses render conditions for entity fields and vet the result; the entity-free path is
 * implemented here in public, overridable methods.
 */
public abstract class AbstractFilterBuilder implements FilterBuilder {
    private static final Log LOG = LogFactory.getLog(AbstractFilterBuilder.class);

    public static final String FIELD_NAME = "fieldName";
    public static final String FIELD_TYPE = "fieldType";
    public static final String COMPARE_TYPE = "compareType";
    public static final String VALUE = "value";
    public static final String PROCESS = "process";
    public static final String FIELD_VALUE = "fieldValue";
    public static final String STRUTURE_VIEWPARENT_NAME = "structure.viewparent.name";
    // 流程/模型变量，如 ${proc.amount}、${model.applicant}
    private static final String VAR = "\\$\\{(proc|model)\\.[\\w.]+}";
    /**
     * Accepts a path of word characters such as "amount" or "entry.qty", or a whole variable such
     * as "${proc.amount}"; a name with spaces, quotes or operators, like "a=1", fails the match.
     */
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("[\\w.]+|" + VAR);
    /**
     * Matches values that are written without quotes: an optionally negative integer or decimal
     * such as "-12.5", or a process or model variable; "1e3" and "12a" do not match, so they get
     * quoted.
     */
    private static final Pattern BARE_VALUE_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?|" + VAR);


    /**
     * Looks up the entity's fields by full field name; a row whose field cannot be resolved is
     * skipped silently, so the result can hold fewer conditions than there are rows.
     */
    @Override
    public String buildFilter(List<FilterItem> filterRows, String entityNumber) {
        try {
            // A null or empty row list returns "" at once, without loading metadata or calling
            // checkFilter.
            if (CollectionUtils.isEmpty(filterRows)) {
                return "";
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 处理部门上级虚拟属性
            handleVirtualField(dataEntityType, filterRows);
            // The rename in handleVirtualField has to run before this point, because the org
            // parent field is added to this list under the renamed key.
            List<FilterField> filterFields = getFilterFields(dataEntityType);
            // Collectors.toMap throws if two fields share a full name; the catch below turns that
            // into a KDBizException.
            Map<String, FilterField> fieldNameMap = filterFields.stream().collect(Collectors.toMap(FilterField::getFullFieldName, Function.identity()));

            List<String> filters = new ArrayList<>(filterRows.size());
            for (FilterItem filterItem : filterRows) {
                String fieldName = filterItem.getFieldName();
                String fieldType = filterItem.getFieldType();
                FilterField filterField = fieldNameMap.get(fieldName);
                // A field missing from the direct list falls back to a property lookup on the
                // entity type. The row is skipped if no property is found, if the property is not
                // an IFieldHandle, or if it yields a null filter field.
                if (Objects.isNull(filterField)) {
                    IDataEntityProperty fieldProp = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);
                    if (fieldProp == null) {
                        continue;
                    }
                    if (fieldProp instanceof IFieldHandle) {
                        filterField = ((IFieldHandle) fieldProp).createFilterField(dataEntityType, fieldName);
                    }
                    if (Objects.isNull(filterField)) {
                        continue;
                    }
                }
                CompareType compareType = NoCodeFilterMetadata.get().getCompareTypeById(filterItem.getCompareType());
                String className = compareType.getClassName();
                List<FilterValue> filterValues = filterItem.getValue();
                String filter = getFilter(fieldName, fieldType, compareType, filterField, className, filterValues);
                if (StringUtils.isNotBlank(filter)) {
                    filters.add(filter);
                }
            }
            // If every row was skipped, the join gives "", and that empty string still goes to
            // checkFilter and is returned.
            String filter = String.join(" AND ", filters);

            // The subclass may reject the finished string; its exception is caught below like any
            // other.
            checkFilter(entityNumber, filter);
            return filter;
        } catch (Exception e) {
            // Logs the cause together with the rows serialized as JSON before wrapping the
            // message.
            LOG.error("构建filter串失败：{}，filterRows={}", e.getMessage(), SerializationUtils.toJsonString(filterRows), e);
            // An empty filter would let the caller query without the rows' conditions.
            throw new KDBizException("构建filter串失败，请检查参数是否正确：" + e.getMessage());
        }
    }

    /**
     * Applies only to bos_adminorg: rewrites every row named "parent" (in any case) to
     * structure.viewparent.name in place, so the caller's FilterItem objects change too.
     */
    private void handleVirtualField(MainEntityType dataEntityType, List<FilterItem> filterRows) {
        String name = dataEntityType.getName();
        if ("bos_adminorg".equalsIgnoreCase(name)) {
            filterRows.stream().filter(e -> "parent".equalsIgnoreCase(e.getFieldName())).forEach(e -> e.setFieldName(STRUTURE_VIEWPARENT_NAME));
        }
    }

    /**
     * Collects filter fields from the entity's direct fields, skipping properties whose parent is
     * an entry type and any filter field with an empty alias, then adds the org parent field when
     * it applies.
     */
    private List<FilterField> getFilterFields(IDataEntityType dataEntityType) {
        List<FilterField> filterFieldList = new ArrayList<>(32);
        MainEntityType mainType = (MainEntityType) dataEntityType;

        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(dataEntityType.getName());
        for (IDataEntityProperty fieldProp : fields.values()) {
            if (fieldProp instanceof IFieldHandle) {
                IDataEntityType parentType = fieldProp.getParent();
                if (parentType instanceof EntryType) {
                    continue;
                }
                List<FilterField> list = ((IFieldHandle) fieldProp).createFilterFields(mainType);
                list.removeIf(FilterField::isFieldPropAliasEmpty);
                filterFieldList.addAll(list);
            }
        }
        handleOrgParentField(dataEntityType, filterFieldList);
        return filterFieldList;
    }

    /**
     * Gives bos_adminorg a filter field keyed structure.viewparent.name, so rows renamed from
     * "parent" find a match in the field map.
     */
    private void handleOrgParentField(IDataEntityType dataEntityType, List<FilterField> filterFieldList) {
        if (dataEntityType.getName().equalsIgnoreCase("bos_adminorg")) {
            FilterField filterField = new FilterField(new LocaleString("上级组织"), STRUTURE_VIEWPARENT_NAME, "", "", 0);
            filterField.setFullFieldName(STRUTURE_VIEWPARENT_NAME);
            filterFieldList.add(filterField);
        }
    }

    /**
     * A value-based row with no values is dropped, unless its operator is EQ, NQ or NC; those are
     * still rendered with the empty list. Output that is empty or made only of brackets becomes
     * "", so the caller leaves the row out.
     */
    private String getFilter(String fieldName, String fieldType, CompareType compareType, FilterField filterField,
                             String className, List<FilterValue> valueList) {
        String operate = compareType.getOperate();
        if (StringUtils.isBlank(className)) {
            List<String> notSkipOpList = Arrays.asList("EQ", "NQ", "NC");
            //值为空 提前过滤
            if (CollectionUtils.isEmpty(valueList) && !notSkipOpList.contains(operate)) {
                return "";
            }
            String filter = getFilterByValue(fieldName, filterField, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && isNotEmptyBrackets(filter)) {
                return filter;
            }
        } else {
            String filter = getFilterByClass(fieldName, filterField, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && isNotEmptyBrackets(filter)) {
                return filter;
            }
        }
        return "";
    }


    /**
     * Splits the string into single characters and returns true once any of them is not a bracket:
     * "()" and "(())" give false, while "(a)" gives true.
     */
    private boolean isNotEmptyBrackets(String filter) {
        String[] chars = filter.split("");
        //排除空括号,保证括号中间有其他内容 `()`属于空,都为括号也为空
        return Lists.newArrayList(chars).stream().anyMatch(c -> {
            return !"(".equals(c) && !")".equals(c);
        });
    }

    /**
     * Receives the joined string, which may be empty, after all rows are rendered; throwing here
     * aborts buildFilter.
     */
    protected abstract void checkFilter(String entityNumber, String filter);

    /**
     * Renders an entity field's condition through the compare type's processor class; the
     * FilterField passed from getFilter is never null.
     */
    public abstract String getFilterByClass(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList);

    /**
     * Renders an entity field's condition from the row's values; for EQ, NQ and NC the value list
     * may be empty.
     */
    public abstract String getFilterByValue(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList);


    /**
     * Used when no entity is known: each field name must match FIELD_NAME_PATTERN, and one bad
     * name fails the whole call instead of only skipping that row.
     */
    @Override
    public String buildFilter(List<FilterItem> filterRows) {
        try {
            List<String> filters = new ArrayList<>(16);
            for (FilterItem filterItem : filterRows) {
                String fieldName = filterItem.getFieldName();
                // 无实体时字段名只能是字段标识或流程/模型变量
                if (!FIELD_NAME_PATTERN.matcher(String.valueOf(fieldName)).matches()) {
                    throw new KDBizException(String.format("过滤条件中的字段[%s]不存在", fieldName));
                }
                String fieldType = filterItem.getFieldType();
                CompareType compareType = NoCodeFilterMetadata.get().getCompareTypeById(filterItem.getCompareType());
                String className = compareType.getClassName();
                List<FilterValue> filterValues = filterItem.getValue();
                // Calls the entity-free overload, which passes on the row's fieldType in place of
                // a FilterField.
                String filter = getFilter(fieldName, fieldType, compareType, className, filterValues);
                if (StringUtils.isNotBlank(filter)) {
                    filters.add(filter);
                }
            }
            // This path does not call checkFilter; the joined string is returned as it is.
            return String.join(" AND ", filters);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new KDBizException("构建filter串失败，请检查参数是否正确：" + e.getMessage());
        }
    }


    /**
     * Uses the same skip rules as the entity overload, but dispatches to the String fieldType
     * variants defined in this class.
     */
    private String getFilter(String fieldName, String fieldType, CompareType compareType,
                             String className, List<FilterValue> valueList) {
        String operate = compareType.getOperate();
        if (StringUtils.isBlank(className)) {
            List<String> notSkipOpList = Arrays.asList("EQ", "NQ", "NC");
            //值为空 提前过滤
            if (CollectionUtils.isEmpty(valueList) && !notSkipOpList.contains(operate)) {
                return "";
            }
            String filter = getFilterByValue(fieldName, fieldType, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && isNotEmptyBrackets(filter)) {
                return filter;
            }
        } else {
            String filter = getFilterByClass(fieldName, fieldType, compareType, valueList);
            if (StringUtils.isNotEmpty(filter) && isNotEmptyBrackets(filter)) {
                return filter;
            }
        }
        return "";
    }

    /**
     * Builds "(field op (values))". Every value is single-quoted when the type is text, date,
     * combo or combo-*, or when there is no type and the first value is a String. Otherwise only
     * non-numeric, non-variable text is quoted; for example, type "number" with the values 5 and
     * "x" gives "5,'x'".
     */
    public String getFilterByValue(String fieldName, String fieldType, CompareType compareType, List<FilterValue> valueList) {
        List<Object> targetList = valueList.stream()
                .map(FilterValue::getFieldValue)
                .collect(Collectors.toList());
        String valueStr = Joiner.on(",").join(Lists.transform(targetList, AbstractFilterBuilder::quoteText));
        // With no type, the Integer 5 stays 5 but the string "5" becomes '5'; a null type with an
        // empty list means no quoting.
        boolean isNeedQuote = fieldType == null ? !targetList.isEmpty() && targetList.get(0) instanceof String :
                "text".equals(fieldType) || "date".equals(fieldType) || "combo".equals(fieldType) || fieldType.startsWith("combo-");
        if (isNeedQuote) {
            //加引号
            valueStr = targetList.stream().map(AbstractFilterBuilder::quoteValue).collect(Collectors.joining(","));
            if (WfConsts.varProcPattern.matcher(fieldName).matches()) {
                fieldName = "'" + fieldName + "'";
            }
        }
        // Maps the compare type's operator code to the query operator text through
        // FilterVisitor.operators.
        String operate = FilterVisitor.operators.get(compareType.getOperate());
        // An empty value list, which only EQ, NQ and NC reach, renders as "(field op (''))".
        if (StringUtils.isEmpty(valueStr)) valueStr = "''";

        if (WfFieldTypeUtils.isRefBill(fieldType)) {
            // For reference-bill fields, each variable gets _id before its closing brace in both
            // the name and the values; the lazy match handles each variable on its own, so
            // "${proc.a},${proc.b}" becomes "${proc.a_id},${proc.b_id}".
            fieldName = fieldName.replaceAll("(\\$\\{(proc|model)\\..+?)(\\})", "$1_id$3");
            valueStr = valueStr.replaceAll("(\\$\\{(proc|model)\\..+?)(\\})", "$1_id$3");
        }
        return String.format("(%s %s (%s))", fieldName, operate, valueStr);
    }

    /**
     * Doubles embedded single quotes so the value stays one literal: O'Neil becomes 'O''Neil', and
     * a null becomes 'null'.
     */
    private static String quoteValue(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * 不加引号的字段类型：文本值只有数字或流程/模型变量原样写入，其余同文本一样加引号
     */
    private static Object quoteText(Object value) {
        return isBareValue(value) ? value : quoteValue(value);
    }

    /**
     * Any non-String value, such as a number, counts as bare and is written as it is.
     */
    protected static boolean isBareValue(Object value) {
        return !(value instanceof String) || BARE_VALUE_PATTERN.matcher((String) value).matches();
    }


    /**
     * Moves the processor class name into the wf package, so ...filter.processor.X becomes
     * ...filter.wf.processor.X. It then creates that class through its no-arg constructor and
     * calls process(String, FilterField, CompareType, List) with a null FilterField.
     */
    public String getFilterByClass(String fieldName, String wfFieldType, CompareType compareType, List<FilterValue> valueList) {
        String defaultProcessor = "kd.bos.nocode.ext.metadata.entity.filter.processor";
        String targetProcessor = "kd.bos.nocode.ext.metadata.entity.filter.wf.processor";
        try {
            // Stores the row's field type on the compare type object that the processor then
            // receives.
            compareType.setWfFieldType(wfFieldType);
            String className = compareType.getClassName();
            //统一替换为 wf 包下的处理器实现
            className = className.replace(defaultProcessor, targetProcessor);

            Class<?> cls = Class.forName(className);
            Method method = cls.getMethod(PROCESS, String.class, FilterField.class, CompareType.class, List.class);
            // Reflection errors and exceptions from the processor are rethrown as KDBizException
            // with the cause's message, which buildFilter then wraps a second time.
            return (String) method.invoke(cls.newInstance(), fieldName, null, compareType, valueList);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }


}
