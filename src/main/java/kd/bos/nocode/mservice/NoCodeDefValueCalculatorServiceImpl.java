/*
 * Computes default values for no-code form fields and fills target fields from a matching record
 * of a related form. getValue parses a JSON default value and returns its "value" only when
 * "valueType" is 0. getQueryFormRecord parses a JSON expression, resolves "${model.x}"
 * placeholders in its filter rows through parseExpression, loads at most one record of the related
 * form in the configured order, and copies source field values into a map keyed by target field.
 * The instance fields hold the arguments of the latest public call, so each call overwrites what
 * an earlier call stored there.
 */
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.FormulaFilterUtils;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NoCodeDefValueCalculatorServiceImpl implements NoCodeDefValueCalculatorService {

    /**
     * 模型
     */
    protected IDataModel model;

    /**
     * 实体
     */
    protected DynamicObject dataEntity;

    /**
     * 字段属性
     */
    protected DynamicProperty fieldProp;

    private static final String FIELD_NAME = "fieldName";

    /** 行号 */
    int rowIndex;

    /**
     * Stores the arguments in the instance fields, then reads defVal as a JSON map. A null defVal
     * gives null. Text that does not parse, or a map without "valueType", is returned unchanged.
     * For example {"valueType":0,"value":5} gives 5, and any other valueType gives null.
     */
    @Override
    public Object getValue(IDataModel model, DynamicObject dataEntity, DynamicProperty property, int rowIndex, Object defVal){
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getValue")) {
            this.model = model;
            this.dataEntity = dataEntity;
            this.fieldProp = property;
            this.rowIndex  = rowIndex;
            if(defVal == null){
                return null;
            }

            Map<String, Object> valMap = null;
            try{
                valMap = SerializationUtils.fromJsonString(defVal.toString(), Map.class);
            } catch (Exception e){
                return defVal;
            }
            if(!valMap.containsKey("valueType")){
                return defVal;
            }
            span.addLocaleTag("valMap", valMap);

            int valueType = (int)valMap.get("valueType");
            if(valueType == 0){
                return valMap.get("value");
            }
            return null;
        }
    }


    /**
     * Delegates the whole conversion of filter rows to FormulaFilterUtils, here with the form id
     * and in the overload below without it.
     */
    public String getFilterInfo(List<Map<String, Object>> filterRows, String formId) {
        return FormulaFilterUtils.buildFilter(filterRows,formId);
    }

    public String getFilterInfo(List<Map<String, Object>> filterRows) {
        return FormulaFilterUtils.buildFilter(filterRows);
    }

    /**
     * Passes no event source, so every placeholder is read from the given model.
     */
    @Override
    public void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model) {
        parseExpression(filterInfos,model,null);
    }

    /**
     * Uses the model field, which getQueryFormRecord sets before it calls this overload.
     */
    private void parseExpression(List<Map<String, Object>> filterInfos,RaiseEventSource arg) {
        parseExpression(filterInfos,model,arg);
    }

    /**
     * Rewrites the filter rows in place. Each row's "value" is normalized to a list and written
     * back. In that list, a map entry whose "fieldValue" string contains "${model" is replaced by
     * the value of the named field. For example "${model.amount}" becomes the key "amount" and
     * then that field's current value.
     */
    private void parseExpression(List<Map<String, Object>> filterInfos,IDataModel dataModel,RaiseEventSource arg) {
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "parseExpression")) {
            span.addLocaleTag("filterInfos", filterInfos);
            for (Map<String, Object> map : filterInfos) {
                Object value = map.get("value");
                List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(value);
                map.put("value", valueList);

                for (Object obj : valueList) {
                    if (obj instanceof Map) {
                        Map<String, Object> val = (Map<String, Object>) obj;
                        Object valueObj = val.get("fieldValue");
                        if (valueObj instanceof String) {

                            String fieldValue = (String) valueObj;

                            if (fieldValue.indexOf("${model") != -1) {
                                // Removes the prefix and every closing brace, so the remaining
                                // text is used as a field key.
                                fieldValue = fieldValue.replace("${model.", "");
                                fieldValue = fieldValue.replace("}", "");

                                // With no event source, the model's current value is used.
                                if (arg == null){
                                    Object result = dataModel.getValue(fieldValue);
                                    val.put("fieldValue", result);
                                    continue;
                                }


                                // 由字段变更触发时，被变更的字段取变更后的新值
                                if (! arg.getDataEntities().isEmpty() && arg.getDataEntities().get(0) instanceof ChangeData){
                                    ChangeData data = (ChangeData) arg.getDataEntities().get(0);
                                    // Only the changed field itself takes the new value; every
                                    // other placeholder still reads the model.
                                    if (fieldValue.equals(arg.getProperty().getName())){
                                        Object result = data.getNewValue();
                                        val.put("fieldValue", result);
                                    } else {
                                        Object result = dataModel.getValue(fieldValue);
                                        val.put("fieldValue", result);
                                    }
                                } else {
                                    Object result = dataModel.getValue(fieldValue);
                                    val.put("fieldValue", result);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            // The failure is recorded with the filter rows on a fresh trace span, because the span
            // opened in the try block is already closed here.
            try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "parseExpression")) {
                span.addLocaleTag("filterInfos", filterInfos);
                span.throwException(e);
            }
        }


    }

    /**
     * The expression is a JSON object whose "value" holds "filterInfos", "relationFormId",
     * "result" (pairs of "sourceField" and "targetField") and "sortInfos". A blank expression
     * gives an empty map, and finding no record gives null. On an exception the map filled so far
     * is returned.
     */
    @Override
    public Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource arg, IDataModel model) {

        // Declared before the try block so that the catch block can return it.
        Map<String, Object> resultMap = new HashMap<>();
        try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getQueryFormRecord")) {
            // Set here because the parseExpression overload used below reads the model field.
            this.model = model;
            if(StringUtils.isBlank(expression)){
                return new HashMap<>();
            }
            Map<String, Object> valMap = SerializationUtils.fromJsonString(expression, Map.class);
            Map<String, Object> configs = (Map<String, Object>)valMap.get("value");

            // 拼接filter
            List<Map<String, Object>> filterInfos = (List<Map<String, Object>>)configs.get("filterInfos");

            parseExpression(filterInfos, arg);

            span.addLocaleTag("filterInfos", filterInfos);
            String formId = (String)configs.get("relationFormId");
            // The resolved entity number is used for the filter, the load and the metadata lookup
            // alike.
            formId = NcEntityTypeUtil.getRealBillEntityNumber(formId);
            String filters = ListFilterConfigUtils.buildFilter(filterInfos, formId);
            span.addTag("filterStr",filters);
            QFilter[] qFilters = FilterUtil.getQFilters(formId, filters);
            List<Map<String, Object>> result = (List<Map<String, Object>>)configs.get("result");
            // "id" is always selected, because "currentRecord" and the default sort both need it.
            StringBuilder selectField = new StringBuilder("id,");
            // Groups target fields by source field, so one source can fill several targets. For
            // example the pairs (amt, a) and (amt, b) give {"amt": [a, b]}.
            Map<String,Set<String>> fieldMapping = new HashMap<>(result.size());
            List<String> refBillFieldKeys = new ArrayList<>(result.size());
            for (Map<String, Object> map : result) {
                String sourceField = (String)map.get("sourceField");
                String targetField = (String)map.get("targetField");
                Tuple<Boolean,String> tuple = isNoCodeRefBillField(sourceField,formId);
                // For reference fields only the base key is selected, and only once. For
                // example, "ref.name" and "ref.code" both add just "ref".
                if (tuple.item1){
                    if (! refBillFieldKeys.contains(tuple.item2)){
                        selectField.append(tuple.item2).append(",");
                        refBillFieldKeys.add(tuple.item2);
                    }
                } else {
                    selectField.append(sourceField).append(",");
                }
                Set<String> targetFields = new HashSet<>();
                if (fieldMapping.containsKey(sourceField)){
                    targetFields = fieldMapping.get(sourceField);
                }
                targetFields.add(targetField);
                fieldMapping.put(sourceField, targetFields);
            }

            span.addTag("selectField",selectField.toString());

            // 去掉末尾的","
            selectField = new StringBuilder(selectField.substring(0, selectField.length() - 1));
            // 排序
            List<Map<String, Object>> sortInfos = (List<Map<String, Object>>)configs.get("sortInfos");
            // Each sort entry with a non-blank "number" and "isAsc" adds "number asc," or "number
            // desc,". For example f1 ascending and f2 descending give "f1 asc,f2 desc" once the
            // trailing comma is removed.
            String orderBy = "";
            for(Map<String, Object> map : sortInfos){
                // number字段以及isAsc字段都不为空时，才拼接
                if (StringUtils.isNotBlank(map.get("number")) && StringUtils.isNotBlank(map.get("isAsc"))) {
                    String sortType = (Boolean) map.get("isAsc") ? "asc" : "desc";
                    orderBy += map.get("number") + " " + sortType + ",";
                }
            }

            // Without any usable sort entry, the record with the highest id is taken.
            if(StringUtils.isBlank(orderBy)){
                orderBy = "id desc";
            }else{
                orderBy = orderBy.substring(0, orderBy.length() - 1);
            }

            // Loads at most one record, so only the first record in the sort order is used.
            DynamicObject[] cols = BusinessDataServiceHelper.load(formId, selectField.toString(), qFilters, orderBy, 1);
            span.addTag("cols.size()", cols.length + "");
            if(cols.length == 0){
                return null;
            }
            span.addLocaleTag("recordMap", cols);
            // Entity metadata is used to tell reference sources apart from plain fields.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            for (Map.Entry<String,Set<String>> entry : fieldMapping.entrySet()){
                String sourceField = entry.getKey();
                Set<String> targetFields = entry.getValue();
                Tuple<Boolean,String> tuple = isNoCodeRefBillField(sourceField,formId);
                if (tuple.item1){
                    // "ref.name" splits into the reference key "ref" and the field "name". Any
                    // further segments are ignored.
                    String[] fields = sourceField.split("\\.");
                    INoCodeRefBillProp refBillProp = (INoCodeRefBillProp)mainEntityType.getProperty(fields[0]);
                    // For a multi-reference, the stored value is passed as text to
                    // loadRefBillObjects, and the field is read from the first record that comes
                    // back.
                    if(refBillProp instanceof NoCodeMulRefBillProp){
                        Object sPks = cols[0].get(fields[0]);
                        // A blank multi-reference leaves its target fields out of the result.
                        if (StringUtils.isNotBlank(sPks)){
                            // 引用单据字段需要加载单据实体获取字段值
                            DynamicObject[] refDynObjs = refBillProp.loadRefBillObjects(sPks.toString(), fields[1]);
                            // When none of the referenced records loads any more, the targets are
                            // left out of the result, as for an empty reference.
                            DynamicObject refDynObj = refDynObjs.length == 0 ? null : refDynObjs[0];
                            for (String targetField : targetFields) {
                                // 注意嵌套字段名，取得字段名位置
                                if (refDynObj != null){
                                    resultMap.put(targetField, refDynObj.get(fields[1]));
                                }
                            }
                        }
                    }else if (refBillProp instanceof RefBillProp){
                        // A single reference loads as a DynamicObject. When it is null, the target
                        // fields are left out.
                        DynamicObject refBill = cols[0].get(fields[0]) == null  ? null : (DynamicObject) cols[0].get(fields[0]);
                        for (String targetField : targetFields) {
                            // 注意嵌套字段名，取得字段名位置
                            if (refBill != null){
                                resultMap.put(targetField, refBill.get(fields[1]));
                            }
                        }
                    }
                }else {
                    // "currentRecord" maps to the id of the loaded record.
                    if("currentRecord".equals(sourceField)){
                        // 当前记录
                        for (String targetField : targetFields) {
                            resultMap.put(targetField, cols[0].get("id"));
                        }
                    }else{
                        for (String targetField : targetFields) {
                            // 判断源字段和目标字段是否都为引用单据字段
                            IDataEntityProperty sourceProp = mainEntityType.getProperty(sourceField);
                            IDataEntityProperty targetProp = model.getProperty(targetField);
                            if( (targetProp instanceof NoCodeRefBillProp) && (sourceProp instanceof NoCodeRefBillProp)){
                                // 如果源字段和目标字段都是引用单据，则需要将源字段扩展字段的id值赋给目标字段
                                resultMap.put(targetField, cols[0].get(sourceField+"_id"));
                            }else{
                                // 默认处理
                                resultMap.put(targetField, cols[0].get(sourceField));
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            // After the trace, the partly filled map is returned instead of null.
            try (EntityTraceSpan span = EntityTracer.create("NoCodeDefValueCalculatorServiceImpl", "getQueryFormRecord")) {
                span.addLocaleTag("expression", expression);
                span.throwException(e);
            }
            return resultMap;
        }
        return resultMap;
    }

    /**
     * Returns (true, base key) only for a dotted key whose base is a (multi-)reference bill prop.
     * Every other key yields (false, null) and is selected as written.
     */
    private Tuple<Boolean,String> isNoCodeRefBillField(String fieldKey,String formId){
        // A key without a dot is never treated as a reference. Only the first segment is looked up
        // in the form's metadata.
        if(fieldKey.contains(".")){
            String[] fields = fieldKey.split("\\.");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            IDataEntityProperty prop = NcEntityTypeUtil.findProperty(mainEntityType,fields[0]);
            if (prop instanceof INoCodeRefBillProp){
                return Tuple.create(true,fields[0]);
            }
        }
        return Tuple.create(false,null);
    }

}
