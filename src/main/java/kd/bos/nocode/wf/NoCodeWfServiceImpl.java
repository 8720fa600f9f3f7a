/*
 * Serves workflow steps of no-code forms. Two query entry points read a related or filtered
 * master-data record and copy selected fields into a result map. `calc` evaluates an expression
 * and can write it into a field of the current record or another record. `updateBill` and
 * `newBill` write evaluated expressions into an existing or new record, save it and then start the
 * configured processes asynchronously. Each entry point receives lists of parameter maps and
 * returns a map keyed by output-parameter numbers or field keys. Shared helpers handle expression
 * evaluation, conversion of values to the target property's type, and substitution of `${model.x}`
 * variables from the source record.
 */
package kd.bos.nocode.wf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Holds no instance state: every entry point works only from its arguments and the data it loads,
 * so calls can run in any order.
 */
public class NoCodeWfServiceImpl implements NoCodeWfService{

    //region 常量
    private static final String PARAM_KEY_PARAMS = "params";

    /**
     * Key under which each output-parameter map stores the name that results are published as.
     */
    private static final String PARAM_KEY_NUMBER = "number";
    private static final String PARAM_KEY_VALUE = "value";

    private final static Log logger = LogFactory.getLog(NoCodeWfServiceImpl.class);
    //endregion

    /**
     * 查询:自定义主数据的实体属性查询
     * @param inParams 入参[{entityNumber:"实体标识",businessKey: "业务主键"｝, refbillField:'关联主数据字段key'，relaFormId:"关联实体主数据标识"]
     * @param outParams 出参[{number}, {name}]
     * @return  [{key: value}]
     */
    @Override
    public Map<String,Object> queryByRela(List<Map<String,Object>> inParams, List<Map<String,Object>> outParams){
        // Logs the raw input as JSON before querying, so the parameters can be traced when a
        // lookup returns no data.
        logger.info(String.format("nocode: %s inParams:%s", "queryByRela", SerializationUtils.toJsonString(inParams)));

        // All input entries write into this one map, so for several entries a later one overwrites
        // an earlier one's keys, including `QueryResult`.
        Map<String, Object> result = new HashMap<>(outParams.size());

        for(int i=0;i<inParams.size();i++) {
            Map<String,Object> inParamMap = inParams.get(i);
            String entityNumber = (String)inParamMap.get("entityNumber");
            String businessKey = (String)inParamMap.get("businessKey");
            String refbillField = String.valueOf(inParamMap.get("refbillField"));   //关联主数据字段key
            String relaFormId = (String)inParamMap.get("relaFormId");    //关联实体主数据标识

            // Resolves the source record's reference field to a record of `relaFormId` and returns
            // that record flattened into a map, or null when any step finds nothing.
            Object queryResult = innerQueryByRela(entityNumber, businessKey, refbillField, relaFormId);
            // Copies only the keys that some output parameter asks for. Requested keys that the
            // record map does not contain are left out rather than set to null.
            if(queryResult != null){
                Map<String,Object> qResult = (Map<String,Object>)queryResult;
                for(Map<String,Object> oParam : outParams){
                    String oParamNumber = (String)oParam.get(PARAM_KEY_NUMBER);
                    if(qResult.containsKey(oParamNumber)){
                        result.put(oParamNumber, qResult.get(oParamNumber));
                    }
                }
                // The `QueryResult` flag is always set, so callers can tell "found" from "not
                // found" even when no requested key matched.
                result.put("QueryResult", WfConsts.QueryResultEnum.HasData.getCode());
            }else{
                result.put("QueryResult", WfConsts.QueryResultEnum.NonData.getCode());
            }
        }

        logger.info(String.format("nocode: %s:%s", "result", SerializationUtils.toJsonString(result)));

        return result;
    }

    /**
     * 深层查询
     * @param entityNumber 实体标识
     * @param businessKey 业务主键
     * @param refbillField 关联主数据字段key
     * @param relaFormId 关联实体主数据标识
     * @return
     */
    private Object innerQueryByRela(String entityNumber, String businessKey, String refbillField, String relaFormId){

        // Uses the real bill entity behind `relaFormId` for loading, while `relaFormId` itself is
        // still passed to type and map lookups below.
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(relaFormId);
        String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(formNumber);

        // Either the raw value of the reference field on the source record, or the `refbillField`
        // text itself when the source record has no such property.
        Object refBillPk = getRefBillFieldValue(entityNumber, businessKey, refbillField);
        if(refBillPk == null){
            return null;
        }
        // Treats the literal text "null", in any case, as an absent reference.
        if(refBillPk instanceof String && "null".equalsIgnoreCase((String)refBillPk)){
            return null;
        }

        // Keeps only the first id of a comma-separated list, e.g. "101,102" becomes "101". A
        // loaded reference object is reduced to its primary key.
        if(refBillPk instanceof String && ((String) refBillPk).indexOf(",")!=-1){
            String[] splits = StringUtils.split((String)refBillPk, ",");
            refBillPk = splits[0];
        }else if(refBillPk instanceof DynamicObject){
            refBillPk = ((DynamicObject)refBillPk).getPkValue();
        }

        // Loads the full referenced record. A stale id gives null here, which ends the query with
        // no data.
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(refBillPk, formNumber);

        if(rec != null){
            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(relaFormId);
            Object pk = rec.get(dt.getPrimaryKey());
            String[] splitFields = selectProperties.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            // Flattens the record with the "$" prefix, restricted to the entity's selectable
            // properties including the primary key id.
            return PropertyHandleUtil.toMap(pk, relaFormId, "$", rec, selectSet, true);
        }

        return null;

    }

    /**
     * 获取字段值str
     * @param entityNumber 实体标识
     * @param businessKey 业务主键
     * @param refbillField 关联主数据字段key
     * @return
     */
    private Object getRefBillFieldValue(String entityNumber, String businessKey, String refbillField){
        // Strips a `${model.x}` wrapper down to the field key, e.g. "${model.amount}" becomes
        // "amount". Plain keys pass through unchanged.
        String fieldId = refbillField.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
        // Converts the string business key to the primary-key type of the source entity before
        // loading.
        Object pkid = NcEntityTypeUtil.convertPKValueType(NcEntityTypeUtil.getMainEntityType(entityNumber), businessKey);
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkid, formNumber);
        // Returns the field value only when the property exists. Otherwise it returns the
        // unmodified `refbillField` argument, which the caller then treats as a primary key.
        if(dynamicObject.containsProperty(fieldId)){
            return dynamicObject.get(fieldId);
        }
        return refbillField;
    }

    /**
     * 查询:自定义主数据的实体属性查询(多值)
     * @param inParams  [{entityNumber:"orgid",businessKey: "0", formId:'镜像体标识', filter:[],orderby:"number,名称排序的规则"，topNumber:1],
     * @param outParams [{number,name}]
     * @return [{number=datavalue}]
     */
    @Override
    public Map<String,Object> queryByFilter(List<Map<String,Object>> inParams, List<Map<String,Object>> outParams){
        logger.info(String.format("nocode: %s inParams:%s", "queryByFilter", SerializationUtils.toJsonString(inParams)));

        // Shares one result map across all input entries, the same way as `queryByRela`.
        Map<String, Object> result = new HashMap<>(outParams.size());

        for(int i=0;i<inParams.size();i++){
            Map<String,Object> inParamMap = inParams.get(i);
            String entityNumber = (String)inParamMap.get("entityNumber");
            String businessKey = (String)inParamMap.get("businessKey");
            String formId = (String)inParamMap.get("formId");
            List<Map<String, Object>> filter = (List<Map<String, Object>>)inParamMap.get("filter");
            List<Map<String, Object>> orderby = (List<Map<String, Object>>)inParamMap.get("orderby");
            // These entries are cast directly, so a `topNumber` stored as a non-Integer number, or
            // non-list filter and orderby values, fail with a ClassCastException.
            Integer topNumber = (Integer)inParamMap.get("topNumber");
            String fetchType = (String)inParamMap.get("fetchType");  //获取方式


            // Returns the first matching record as a map, or null when no record matches.
            Object queryResult = innerQueryByFilter(entityNumber, businessKey, formId, filter, orderby, topNumber, fetchType);
            if(queryResult != null){
                Map<String,Object> qResult = (Map<String,Object>)queryResult;
                for(Map<String,Object> oParam : outParams){
                    String oParamNumber = (String)oParam.get(PARAM_KEY_NUMBER);
                    if(qResult.containsKey(oParamNumber)){
                        result.put(oParamNumber, qResult.get(oParamNumber));
                    }
                }
                result.put("QueryResult", WfConsts.QueryResultEnum.HasData.getCode());
            }else{
                result.put("QueryResult", WfConsts.QueryResultEnum.NonData.getCode());
            }
        }

        logger.info(String.format("nocode: %s:%s", "result", SerializationUtils.toJsonString(result)));

        return result;
    }

    /**
     * 深层查询
     * @param entityNumber 实体标识
     * @param businessKey 业务主键
     * @param formId 镜像体标识
     * @param filter 筛选表达式
     * @param orderby 排序规则
     * @param topNumber 查询条数(固定取第一条)
     * @return
     */
    private Object innerQueryByFilter(String entityNumber, String businessKey, String formId,
                                List<Map<String, Object>> filter, List<Map<String, Object>> orderby,
                                    Integer topNumber, String fetchType){
        // Queries the real bill entity behind the mirror `formId`. `selectProperties` is a
        // comma-separated list that also drives the map conversion below.
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(formNumber);

        // Deep-copies the filter, because `parseFilterItem` rewrites each item's value in place
        // and would otherwise change the caller's configuration.
        List<Map<String, Object>> newFilter = cloneListMap(filter);

        QFilter[] filters = parseFilter(formId, newFilter, entityNumber, businessKey);
        String orderBy = parseOrderBy(orderby);

        // The query is always limited to one row, whatever `topNumber` the caller passed.
        topNumber = 1;

        // Passes a null order-by string when no ordering was configured. An empty filter array
        // places no condition on the query.
        DynamicObject[] datas = BusinessDataServiceHelper.load(formNumber, selectProperties, filters, orderBy, topNumber);

        if(datas != null && datas.length > 0){
            DynamicObject rec = datas[0];
            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
            Object pk = rec.get(dt.getPrimaryKey());
            String[] splitFields = selectProperties.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            // Converts the first row the same way as the related-record query, so both queries
            // produce maps with the same key shapes.
            return PropertyHandleUtil.toMap(pk, formId, "$", rec, selectSet, true);
        }

        return null;
    }

    /**
     * Substitutes model variables from the source record into every filter item, then turns the
     * item list into a filter expression and finally into QFilter objects.
     */
    private QFilter[] parseFilter(String formId, List<Map<String, Object>> filter, String entityNumber, String businessKey) {
        // An empty or null filter means no condition at all, not "match nothing".
        if(filter == null || filter.isEmpty()) {
            return new QFilter[0];
        }

        // Uses the source entity's type, not the queried form's, because the variables refer to
        // fields of the source record.
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(entityNumber);
        DynamicObject billObj = null;
        for(Map<String, Object> filterMap : filter) {
            // `billObj` is passed by value, so each item that contains variables loads the source
            // record again at its first match.
            parseFilterItem(filterMap, billObj, entityNumber, businessKey, dt);
        }
        // Builds the filter text from the already-substituted item list. Its logged form is useful
        // for checking the substituted values.
        String filters = ListFilterConfigUtils.buildFilter(filter, formId);
        logger.info("filter: " + filters);
        return FilterUtil.getQFilters(formId, filters);
    }
    
    /**
     * Only String values are rewritten. Other value types keep their original form in the filter
     * item.
     */
    private void parseFilterItem(Map<String, Object> filterMap, DynamicObject billObj, String entityNumber, String businessKey, MainEntityType dt) {
        Object value = filterMap.get("value");
        if(value instanceof String) {
            String filterStr = (String)value;
            // Each match is one variable occurrence inside the value. Several variables in one
            // string are handled one per loop pass.
            Matcher m = WfConsts.varModelPattern.matcher(filterStr);
            while (m.find()) {
                String modelVar = m.group();
                // Reduces the variable to its field key, e.g. "${model.customer}" becomes
                // "customer".
                String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
                IDataEntityProperty fieldProp = dt.findProperty(fieldId);
                // For a reference-bill field it reads the referenced record's id instead of the
                // object, e.g. "customer.id", so the filter compares against a key.
                if(fieldProp instanceof INoCodeRefBillProp){
                    fieldId = fieldId+".id";
                }


                // Loads the source record lazily, and only on the first variable, so values
                // without variables cost no load.
                if(billObj == null) {
                    Object pkid = NcEntityTypeUtil.convertPKValueType(NcEntityTypeUtil.getMainEntityType(entityNumber), businessKey);
                    String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
                    billObj = BusinessDataServiceHelper.loadSingle(pkid, formNumber);
                }


                // A null field value is substituted as an empty string.
                Object fieldValue = billObj.get(fieldId);
                String sValue = fieldValue != null ? fieldValue.toString(): "";
                // Replaces every occurrence of this variable text in the value, not only the
                // current match.
                filterStr = filterStr.replace(modelVar, sValue);
            }
            // Writes the substituted text back into the cloned item, where
            // `ListFilterConfigUtils.buildFilter` reads it.
            filterMap.put("value", filterStr);
        }
    }

    /**
     * Builds a comma-separated "field asc|desc" list. With none configured it returns null, which
     * means no ordering.
     */
    private String parseOrderBy(List<Map<String, Object>> orderby){
        if(orderby == null || orderby.isEmpty()){
            return null;
        }
        StringBuilder sb = new StringBuilder();

        for(Map<String, Object> orderByMap :orderby){
            if(sb.length() > 0){
                sb.append(",");
            }
            String number = (String)orderByMap.get("number");
            boolean isAsc = true;

            // The newer `isAsc` key wins over `asc`. A missing key defaults to ascending, and a
            // present but null value fails when it is unboxed.
            if(orderByMap.containsKey("isAsc")){
                isAsc = (Boolean)orderByMap.get("isAsc");
            } else if(orderByMap.containsKey("asc")){
                // 兼容旧的字段名asc
                isAsc = (Boolean)orderByMap.get("asc");
            }else{
                isAsc = true;
            }

            // Example: [{number:"amount",isAsc:false},{number:"name"}] produces "amount desc,name
            // asc".
            if(isAsc) {
                sb.append(number).append(" asc");
            }else{
                sb.append(number).append(" desc");
            }
        }
        // Entries without a `number` still append, producing "null asc" for that position.
        return sb.toString();
    }

    /**
     * 更新模型 -> 对象属性更新
     * 更新当前实例的数据模型
     */
    private Object updateModel(Object expression, String formId, Object businessKey, String assignment){
        // A three-part assignment such as "bill1.amount.123" targets field `amount` of record 123
        // of form `bill1`.
        String[] split = assignment.split("\\.");
        String targetFormId;
        BillEntityType dt;
        String targetField;
        Object targetPkId;
        // Any other number of parts, including two, uses the whole assignment as the field key on
        // the current form and business key.
        if(split.length == 3) {
            targetFormId = split[0];
            dt = NcEntityTypeUtil.getMainEntityType(targetFormId);
            targetField = split[1];
            targetPkId = NcEntityTypeUtil.convertPKValueType(dt, split[2]);
        }else{
            // Falls back to the instance form and its business key as the target record.
            dt = NcEntityTypeUtil.getMainEntityType(formId);
            targetFormId = formId;
            targetField = assignment;
            targetPkId = NcEntityTypeUtil.convertPKValueType(dt, businessKey);
        }

        // The target field is checked before the expression, so a deleted field fails even when
        // there is nothing to assign.
        IDataEntityProperty assignmentProperty = dt.findProperty(targetField);
        if(assignmentProperty == null){
            throw new KDBizException("赋值目标不存在，确认是否已删除：" + assignment);
        }

        // A null expression leaves the record untouched and returns null.
        if(expression == null){
            return null;
        }

        // Only the part before the first "@@" is evaluated. The remainder after the separator is
        // ignored here.
        String runtimeExpression = getRuntimeExpression(expression.toString());

        if(StringUtils.isBlank(runtimeExpression)){
            return null;
        }

        // Expressions recognised by `isNeedCallExpressParse` are evaluated against the instance
        // record. Anything else is assigned as literal text.
        boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString());
        Object calcResult;
        // Evaluation always uses the instance form and business key as context, even when the
        // assignment targets another record.
        if(!notNeedExpParse){
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(formId, businessKey, runtimeExpression, null);
            NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
            calcResult = service.tryGetExpressionValue(ctx);
        }else{
            calcResult = runtimeExpression;
        }
        // Converts the result to the target property's type, e.g. a quoted date string to a Date.
        // Unparseable dates throw here, before anything is saved.
        calcResult = convertTo(assignmentProperty, calcResult);

        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(targetFormId);
        // When the target record is missing, nothing is saved but the converted value is still
        // returned.
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(targetPkId, formNumber);
        if(rec != null){
            // A reference field that receives a key rather than an object has the referenced
            // record loaded first, so the stored value is the full object.
            if((assignmentProperty instanceof INoCodeRefBillProp) &&
                    !(calcResult instanceof DynamicObject)){
                // Returns null when the value cannot be converted to the referenced entity's key
                // or no record has that key. The raw value is then stored as it is.
                DynamicObject refBillObj = getRefBillObj(assignmentProperty, calcResult);
                if(refBillObj != null){
                    assignmentProperty.setValue(rec, refBillObj);
                    // The returned value becomes the referenced record's display text when it has
                    // one, so the workflow sees a name instead of an id.
                    Object refObjDisplayValue = getRefObjDisplayValue(refBillObj);
                    if(refObjDisplayValue != null){
                        // 引用对象返回显示值
                        calcResult = refObjDisplayValue;
                    }
                }else{
                    assignmentProperty.setValue(rec, calcResult);
                }

            }else{
                assignmentProperty.setValue(rec, calcResult);
            }
            // Saves this one record immediately. Each `calc` entry therefore causes its own load
            // and save.
            SaveServiceHelper.save(new DynamicObject[]{rec});
        }
        // Returns the converted value, or the reference display value, for the output parameter.
        return calcResult;
    }

    /**
     * Looks up the record referenced by `calcResult` in the entity that the reference property
     * points to.
     */
    private DynamicObject getRefBillObj(IDataEntityProperty assignmentProperty, Object calcResult){
        if(calcResult == null){
            return null;
        }
        String refBillEntityId = ((INoCodeRefBillProp) assignmentProperty).getBillEntityId();
        MainEntityType refDt = NcEntityTypeUtil.getDataEntityType(refBillEntityId);
        String refBillNumber = NcEntityTypeUtil.getRealBillEntityNumber(refBillEntityId);
        // Converts the value to that entity's primary-key type, e.g. a numeric string to the key's
        // numeric type.
        Object refPk = NcEntityTypeUtil.convertPKValueType(refDt, calcResult);
        if(refPk == null){
            return null;
        }
        // May return null for a key with no record. The caller then stores the raw value.
        return BusinessDataServiceHelper.loadSingle(refPk, refBillNumber);
    }

    /**
     * Returns the value of the entity's configured display property, or null when none is
     * configured or its value is null.
     */
    private Object getRefObjDisplayValue(DynamicObject refBillObj){
        // The display property name comes from the record's own entity type, not from the
        // reference property.
        String billDisplayPropertyName = NcEntityTypeUtil.getBillDisplayPropertyName(refBillObj.getDataEntityType());
        if(StringUtils.isNotBlank(billDisplayPropertyName)){
            Object dispPropValue = refBillObj.get(billDisplayPropertyName);
            if(dispPropValue != null){
                // Multilingual values are reduced to the text of the current locale.
                if(dispPropValue instanceof ILocaleString){
                    return ((ILocaleString) dispPropValue).getLocaleValue();
                }
                return dispPropValue;
            }
        }
        return null;
    }

    /**
     * 更新模型 -> 表达式计算结果
     */
    private Object updateProc(Object expression, String formId, Object businessKey){
        // Non-string expressions are returned unchanged as the result. Nothing is evaluated or
        // saved on this path.
        if(expression == null || !(expression instanceof String)){
            return expression;
        }

        // As in `updateModel`, only the text before "@@" is evaluated.
        String runtimeExpression = getRuntimeExpression(expression.toString());
        if(StringUtils.isBlank(runtimeExpression)){
            return null;
        }

        // Always goes through the expression service, unlike `updateModel`, so plain literals are
        // evaluated too.
        WfExpressionBillCtx ctx = new WfExpressionBillCtx(formId, businessKey, runtimeExpression, null);
        NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
        return service.tryGetExpressionValue(ctx);
    }

    private String getRuntimeExpression(String expression){
        if(StringUtils.isBlank(expression)){
            return null;
        }
        // The -1 limit keeps trailing empty parts, so an expression that starts with "@@" yields
        // an empty string and callers treat it as blank.
        return expression.split("@@", -1)[0];
    }

    /**
     * 深拷贝(经JSON序列化)
     * @param data
     * @return
     */
    private List<Map<String, Object>> cloneListMap(List<Map<String, Object>> data) {

        // A null input gives an immutable empty list. That is acceptable here because an empty
        // filter is never written to.
        if (data == null) {
            return Collections.emptyList();
        }

        // An empty input gives a new mutable list instead of a serialised copy.
        if (data.isEmpty()) {
            return new ArrayList<>(0);
        }

        // 深拷贝
        String str = SerializationUtils.toJsonString(data);
        // The JSON round trip rebuilds the maps and lists as new objects. Value types may change
        // to their JSON-parsed forms.
        return SerializationUtils.fromJsonString(str, List.class);
    }


    /**
     * 更新模型
     *  1.定义表达式 赋值 如：申请单.申请金额 2.表达式:空；3.赋值目标：申请单.申请金额
     *  需要处理日期时间加减赋值
     * @param inParams [{expression:'表达式', formId:'实例单标识'， businessKey: '业务主键', 赋值目标key:'表单.字段1'}]
     * @param outParams [{number, name}]
     * @return
     */
    @Override
    public Map<String,Object> calc(List<Map<String,Object>> inParams, List<Map<String,Object>> outParams){
        // Results are keyed by output-parameter number. Entries that resolve to the same output
        // parameter overwrite one another.
        Map<String, Object> calcResults = new HashMap<>(outParams.size());
        for(int i=0;i<inParams.size();i++){
            Map<String,Object> calcMap = inParams.get(i);

            Object expression = calcMap.get("expression");
            String formId = (String)calcMap.get("formId");  //实例表单
            String businessKey = (String)calcMap.get("businessKey");    //实例表单主键
            // 剩余的key为赋值目标key
            String remainKey = getRemainKey(calcMap, "expression", "formId", "businessKey");
            // An entry with any key beyond expression, formId and businessKey is an assignment:
            // that key's value names the target field.
            boolean isUpdate = StringUtils.isNotBlank(remainKey);
            int finalI = i;
            // The output parameter is the one whose number equals the extra key (ignoring case),
            // else the one at the same index. Plain evaluations always use the index, so
            // `outParams` needs at least as many entries as `inParams`.
            Map<String, Object> outParam = !isUpdate ? outParams.get(finalI) :
                    outParams.stream().filter(p ->
                            remainKey.equalsIgnoreCase((String) p.get(PARAM_KEY_NUMBER))).findFirst().orElseGet(()->outParams.get(finalI));
            String outParamNumber = (String)outParam.get(PARAM_KEY_NUMBER);
            // The assignment path writes and saves a record. The other path only computes a value.
            if(isUpdate) {
                // 更新模型
                String assignment = (String)calcMap.get(remainKey);
                // The assignment text is the value stored under the extra key, e.g.
                // {expression:"...", formId:"f", businessKey:"1", target:"amount"} assigns to
                // "amount".
                Object calcResult = updateModel(expression, formId, businessKey, assignment);
                calcResults.put(outParamNumber, calcResult);
            }else{
                // 更新模型 -> 表达式计算结果
                Object calcResult = updateProc(expression, formId, businessKey);
                // The expression result is published without touching any record.
                calcResults.put(outParamNumber, calcResult);
            }

        }
        return calcResults;
    }


    /**
     *  修改表单数据：按pkId更新关联表单的记录
     * @param inParams [{businessFormId:'实例单标识'， businessKey: '业务主键'，refFormId:'关联单实例标识', pkId,
     *                  赋值目标key:'单据控件标识(例如字段2)',expression: 表达式'userid', triggerProcess:'触发流程编码'}]
     * @param outParams [{number, name}]
     * @return
     */
    @Override
    public Map<String,Object> updateBill(List<Map<String,Object>> inParams, List<Map<String,Object>> outParams){

        // Only the last entry's form, key, target form, pk and trigger values survive the loop and
        // are used for the update. Per-entry data is the (assignment, expression) pair.
        String businessFormId = null, businessKey = null, refFormId = null, triggerProcess = null;
        Object pkId = null;
        // Collects one (field key, expression) pair per entry, applied in input order to the same
        // record.
        List<Tuple<String, Object>> updateSetting = new ArrayList<>(inParams.size());

        for(int i=0;i<inParams.size();i++){

            Map<String,Object> imParamMap = inParams.get(i);

            // Each entry's context fields overwrite the previous entry's values.
            businessFormId = (String)imParamMap.get("businessFormId");  //实例单标识
            businessKey = (String)imParamMap.get("businessKey");    //当前实例的业务主键
            refFormId = (String)imParamMap.get("refFormId");    //关联单实例标识
            triggerProcess = (String)imParamMap.get("triggerProcess");  //触发流程编码
            pkId = imParamMap.get("pkId");

            // Every entry must carry a pkId, even though only the last one is used.
            if(pkId == null){
                throw new KDBizException("修改表单目标记录不存在");
            }

            Object expression = imParamMap.get("expression");    //表达式
            // Whatever single key remains after removing the known keys is taken as the assignment
            // key. With several extra keys, HashSet order decides which one is chosen.
            String assignmentKey = getRemainKey(imParamMap, "businessFormId", "businessKey", "refFormId", "pkId", "triggerProcess", "expression");
            String assignment = (String)imParamMap.get(assignmentKey);
            //1.定义表达式:可用：申请单.申请金额；2.表达式:'xx'；3.赋值目标：申请单.申请金额
            updateSetting.add(new Tuple(assignment, expression));
        }

        // Returns the field keys with their assigned values, the saved primary key and any
        // formatted values.
        return innerUpdateBill(businessFormId, businessKey, refFormId, pkId, triggerProcess, updateSetting);
    }

    /**
     * Loads the target record once, applies every assignment, saves once and then triggers
     * processes. A failure on any assignment throws before anything is saved.
     */
    public Map<String,Object> innerUpdateBill(String businessFormId, Object businessKey, String refFormId,
                                               Object pkId, String triggerProcess,
                                               List<Tuple<String, Object>> updateSetting){
        // Keys are field keys from the settings, plus the primary-key name and formatted keys
        // added after saving.
        Map<String, Object> updateResults = new HashMap<>(updateSetting.size());
        String refFormNumber = NcEntityTypeUtil.getRealBillEntityNumber(refFormId);
        // `pkId` is used as given, without conversion to the entity's key type.
        DynamicObject refObj = BusinessDataServiceHelper.loadSingle(pkId, refFormNumber);
        if(refObj == null){
            throw new KDBizException(String.format("赋值对象不存在，确认是否已删除(formid:%s pkid: %s)", refFormId, pkId));
        }
        // Becomes true as soon as one setting is applied, so an empty settings list skips saving
        // and triggering.
        boolean isDirty = false;

        //目前只处理主单
        BillEntityType refDt = NcEntityTypeUtil.getMainEntityType(refFormId);
        // Collects the assigned field keys used to reload formatted values after the save.
        Set<String> selectSet = new HashSet<>(updateSetting.size());
        for(Tuple<String, Object> updateItemMap : updateSetting){
            String assignment = updateItemMap.item1;    //表单.字段1
            Object expression = updateItemMap.item2;    //表达式
            // Only top-level fields of the main entity are resolved here. An unknown key throws
            // and discards all earlier assignments.
            IDataEntityProperty assignmentProperty = refDt.findProperty(assignment);
            if(assignmentProperty == null){
                throw new KDBizException("赋值目标不存在，确认是否已删除：" + assignment);
            }

            Object calcResult;
            // Non-string expressions, including null, are assigned unchanged and skip type
            // conversion, so a null clears the field.
            if(expression == null || !(expression instanceof String)){
                calcResult = expression;
                logger.error("expression == null || !(expression instanceof String): " + (expression == null ? "null" : expression.toString()));
            }else {
                // A blank runtime expression clears the field by assigning null.
                String runtimeExpression = getRuntimeExpression(expression.toString());
                if (StringUtils.isBlank(runtimeExpression)) {
                    calcResult = null;
                    logger.error("runtimeExpression is blank");
                } else {
                    // Evaluated expressions use the instance form as context. Plain text is
                    // assigned as a literal after conversion.
                    boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString());
                    if (!notNeedExpParse) {
                        WfExpressionBillCtx ctx = new WfExpressionBillCtx(businessFormId, businessKey, runtimeExpression, null);
                        NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
                        calcResult = service.tryGetExpressionValue(ctx);
                    } else {
                        calcResult = runtimeExpression;
                    }
                    //目标值
                    calcResult = convertTo(assignmentProperty, calcResult);
                }
            }
            logger.info("CalcResult type: " + (calcResult == null ? "null" : calcResult.getClass().getName()) + " calcResult:" + (calcResult == null ? "null" : calcResult.toString()));
            // Assigns through the property, so reference fields receive whatever value the
            // conversion produced.
            assignmentProperty.setValue(refObj, calcResult);
            updateResults.put(assignment, calcResult);
            isDirty = true;

            selectSet.add(assignment);
        }


        // Saving happens only when at least one assignment was applied.
        if(isDirty) {
            // Takes the first saved object because exactly one record was submitted.
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{refObj});
            DynamicObject saveObj = (DynamicObject) saveObjs[0];
            ISimpleProperty primaryKey = refDt.getPrimaryKey();
            Object pk = primaryKey.getValue(saveObj);
            // Adds the primary key under its property name so callers can find the updated record.
            updateResults.put(primaryKey.getName(), pk);

            // Overlays display-formatted values of the assigned fields onto the raw values already
            // in the result.
            replaceUseFormatString(pk, refFormId, refFormNumber, selectSet, updateResults);


            // Processes are started only after the save, with trigger mode "bizOperate", and run
            // asynchronously.
            triggerProcess(refFormNumber, pk, "bizOperate", triggerProcess);
        }else{
            logger.info("not dirty");
        }

        return updateResults;
    }

    /**
     * Coerces an expression result to the storage type of the target property. Null passes through
     * as null for every type.
     */
    private Object convertTo(IDataEntityProperty prop, Object value) {
        if(value == null){
            return null;
        }

        // Date fields accept a Date or a date string, optionally quoted. Any other outcome throws,
        // so a bad value never silently clears the field.
        if(prop instanceof DateTimeProp){
            // A Date is formatted and parsed again, so it is normalised by the `DateTimeUtils`
            // format round trip.
            if(value instanceof Date) {
                return DateTimeUtils.parseDate(DateTimeUtils.formatDateTime((Date) value));
            }else{
                // 去引号
                value = removeQuotation(value);
                // Parse failures are logged and then fall through to the business exception below.
                try {
                    return DateTimeUtils.parseDate(value.toString());
                }catch(Exception ex){
                    logger.error(ex);
                }
            }
            // 不能识别的日期报错，不把字段清空
            throw new KDBizException("日期格式错误:" + value);
        }
        // Decimal fields treat the text "null", in any case, as null. Other values go through
        // `ObjectConverter`.
        if(prop instanceof DecimalProp) {
            // Example: "null" yields null, and "12.5" yields BigDecimal 12.5.
            if("null".equalsIgnoreCase(value.toString())){
                return null;
            }
            return ObjectConverter.convert(value, BigDecimal.class);
        }else if(prop instanceof ComboProp){
            // Combo fields accept either an item's value or its name, ignoring case, and always
            // store the item's value.
            value = removeQuotation(value);
            String sValue = value.toString();
            ComboProp comboProp = (ComboProp)prop;
            // Example: with an item whose value is "1" and name "Yes", the input "'yes'" becomes
            // "yes", matches the name and yields "1".
            for(ValueMapItem comboItem : comboProp.getComboItems()){
                if(sValue.equalsIgnoreCase(comboItem.getValue())){
                    return comboItem.getValue();
                }

                if(sValue.equalsIgnoreCase(comboItem.getName().toString())){
                    return comboItem.getValue();
                }
            }
            // Unmatched text is stored as is, without quotes.
            return sValue;
        }else if(prop instanceof TextProp){
            // Text fields store the unquoted value as a String.
            return ObjectConverter.convert(removeQuotation(value), String.class);
        }else if(prop instanceof INoCodeRefBillProp && !((INoCodeRefBillProp) prop).isMultiSelect()){
            // Single-select references drop quotes and turn blank text into null. Multi-select
            // references and other types pass through unchanged.
            value = removeQuotation(value);
            if (value instanceof String && StringUtils.isBlank((String) value)) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Strips quotes only when the string starts with a quote character.
     */
    private Object removeQuotation(Object value){
        if(value == null){
            return null;
        }
        // Removes every double quote in the string, including inner ones, e.g. "\"a\"b\"" becomes
        // "ab".
        if(value instanceof String && ((String) value).startsWith("\"")){
            return ((String) value).replace("\"","");
        }
        if(value instanceof String && ((String) value).startsWith("'")){
            return ((String) value).replace("'","");
        }
        return value;
    }

    /**
     * Replaces the raw values in `updateResults` with formatted values, read from the saved
     * record.
     */
    private void replaceUseFormatString(Object pk, String refFormId, String refFormNumber, Set<String> selectSet,
                                        Map<String, Object> updateResults) {
        // Skips the reload when there is no key or no field was assigned.
        if(pk == null || selectSet.isEmpty() || updateResults.isEmpty()){
            return;
        }
        // Reloads only the assigned fields, so formatting reflects the values stored after the
        // save.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, refFormNumber, String.join(",", selectSet));
        //字段格式化replace
        Map<String, Object> objectMap = PropertyHandleUtil.toMap(pk, refFormId, "$", dynamicObject, selectSet, true);
        // Only keys produced by `toMap` are overwritten. Other raw values remain in the result.
        if (objectMap != null && !objectMap.isEmpty()) {
            for (Map.Entry<String, Object> resObjEntry : objectMap.entrySet()) {
                updateResults.put(resObjEntry.getKey(), resObjEntry.getValue());
            }
        }
    }

    /**
     * 新增表单数据
     * @param inParams [{businessFormId:'实例单标识'， businessKey: '业务主键'，refFormId:'关联单实例标识', 赋值目标key:'单据控件标识(例如字段2)',
     *                  expression: 表达式'userid', triggerProcess:'触发流程编码'}]
     * @param outParams [{number, name}]
     * @return
     */
    @Override
    public Map<String,Object> newBill(List<Map<String,Object>> inParams, List<Map<String,Object>> outParams){
        // As in `updateBill`, the context values from the last entry are the ones used.
        String businessFormId = null, businessKey = null, refFormId = null, triggerProcess = null;
        List<Tuple<String, Object>> settings = new ArrayList<>(inParams.size());

        for(int i=0;i<inParams.size();i++) {

            Map<String, Object> imParamMap = inParams.get(i);

            businessFormId = (String) imParamMap.get("businessFormId");  //实例单标识
            businessKey = (String) imParamMap.get("businessKey");    //当前实例的业务主键
            refFormId = (String) imParamMap.get("refFormId");    //关联单实例标识
            triggerProcess = (String) imParamMap.get("triggerProcess");  //触发流程编码

            Object expression = imParamMap.get("expression");    //表达式
            // Picks the assignment key exactly like `updateBill`, without "pkId" in the excluded
            // set.
            String assignmentKey = getRemainKey(imParamMap, "businessFormId", "businessKey", "refFormId", "triggerProcess", "expression");
            String assignment = (String) imParamMap.get(assignmentKey);
            //1.定义表达式:可用：申请单.申请金额；2.表达式:'xx'；3.赋值目标：申请单.申请金额
            settings.add(new Tuple(assignment, expression));
        }
        // Creates and saves one new record that holds all assignments.
        return innerNewBill(businessFormId, businessKey, refFormId, triggerProcess, settings);
    }

    /**
     * Builds a new record, applies all assignments, fills in a bill number when needed, saves and
     * then triggers processes.
     */
    public Map<String,Object> innerNewBill(String businessFormId, Object businessKey, String refFormId,
                                               String triggerProcess,
                                               List<Tuple<String, Object>> setting){

        // Unlike updates, a record is always saved here, even when no assignment applied a value.
        Map<String, Object> updateResults = new HashMap<>(setting.size());
        String refFormNumber = NcEntityTypeUtil.getRealBillEntityNumber(refFormId);
        // The new object starts with the defaults set by `newDynamicObject`. Skipped assignments
        // keep those defaults.
        DynamicObject refObj = BusinessDataServiceHelper.newDynamicObject(refFormNumber);

        //目前只处理主单
        BillEntityType refDt = NcEntityTypeUtil.getMainEntityType(refFormId);
        Set<String> selectSet = new HashSet<>(setting.size());
        for(Tuple<String, Object> updateItemMap : setting){
            String assignment = updateItemMap.item1;    //表单.字段1
            Object expression = updateItemMap.item2;    //表达式
            IDataEntityProperty assignmentProperty = refDt.findProperty(assignment);
            if(assignmentProperty == null){
                throw new KDBizException("赋值目标不存在，确认是否已删除：" + assignment);
            }

            // Null or blank expressions are reported as null in the result but left unset on the
            // record, so defaults survive.
            if(expression == null || StringUtils.isBlank(getRuntimeExpression(expression.toString()))){
                updateResults.put(assignment, null);
                continue;
            }

            Object calcResult;
            // String expressions are evaluated or used as literals and then converted. Other types
            // are assigned unchanged.
            if(expression instanceof String){
                String runtimeExpression = getRuntimeExpression(expression.toString());
                boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString());
                if(!notNeedExpParse){
                    WfExpressionBillCtx ctx = new WfExpressionBillCtx(businessFormId, businessKey, runtimeExpression, null);
                    NoCodeRuntimeService service = ServiceFactory.getService(NoCodeRuntimeService.class);
                    calcResult = service.tryGetExpressionValue(ctx);
                }else{
                    calcResult = runtimeExpression;
                }
                //目标值
                calcResult = convertTo(assignmentProperty, calcResult);
            }else{
                // Non-string values skip conversion, so they must already match the field's type.
                calcResult = expression;
            }
            assignmentProperty.setValue(refObj, calcResult);
            updateResults.put(assignment, calcResult);

            selectSet.add(assignment);
        }


        // Generates a bill number before saving, because the save needs the record's final number.
        setBillNo(refDt, refFormNumber, refObj);

        // Takes the first saved object because exactly one record was submitted.
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{ refObj });
        DynamicObject saveObj = (DynamicObject)saveObjs[0];
        ISimpleProperty primaryKey = refDt.getPrimaryKey();
        Object pk = primaryKey.getValue(saveObj);
        updateResults.put(primaryKey.getName(), pk);

        // Overlays formatted values of the assigned fields after the new key exists.
        replaceUseFormatString(pk, refFormId, refFormNumber, selectSet, updateResults);

        // Starts processes only after the new record has a primary key.
        triggerProcess(refFormNumber, pk, "bizOperate", triggerProcess);

        return updateResults;
    }

    /**
     * Fills the bill-number field from the coding rule, and only when the entity defines such a
     * field and it is still blank.
     */
    private void setBillNo(BillEntityType dt, String formNumber, DynamicObject obj){

        // Entities without a configured bill-number field are left as they are.
        if(StringUtils.isBlank(dt.getBillNo())){
            return;
        }
        if(StringUtils.isBlank(formNumber) || obj == null){
            return;
        }

        IDataEntityProperty billNoCodeProp = dt.findProperty(dt.getBillNo());
        if(billNoCodeProp == null){
            return;
        }

        Object value = billNoCodeProp.getValue(obj);
        // A number that was already assigned, for example by an expression, is kept.
        if(value != null && StringUtils.isNotBlank(value.toString())){
            return;
        }

        // Leaves the field blank when the coding rule yields no number.
        String number = CodeRuleServiceHelper.getNumber(formNumber, obj, null);
        if(StringUtils.isNotBlank(number)){
            billNoCodeProp.setValue(obj, number);
        }
    }



    /**
     * 获取多出的key(不是指定的key)
     * @param imParamMap
     * @param keys
     * @return [assignment:'xx']
     */
    private String getRemainKey(Map<String,Object> imParamMap, String... keys){

        // Returns one key of the map that is not among `keys`, or null when none remains.
        HashSet<String> remainKeys = new HashSet<String>();
        remainKeys.addAll(imParamMap.keySet());
        remainKeys.removeAll(Arrays.asList(keys));

        // With several extra keys the choice depends on HashSet iteration order.
        if(remainKeys.size() > 0){
            return remainKeys.iterator().next();
        }
        return null;
    }

    /**
     * 是否需要表达式计算
     * 如果表达式值为${XXX}或者表达式，则都需要调用表达式解析方法
     * @param expression
     * @return
     */
    private boolean isNeedCallExpressParse(String expression){

        // Blank expressions are not evaluated.
        if(StringUtils.isBlank(expression)){
            return false;
        }

        // Any "@@" marks the text as an expression to evaluate.
        if(expression.indexOf("@@") != -1){
            return true;
        }

        // Otherwise the whole text must match `WfConsts.varPattern` to be evaluated. Partial
        // matches are treated as literals.
        if(WfConsts.varPattern.matcher(expression).matches()){
            return true;
        }

        return false;
    }

    /**
     * Starts each configured process for the saved record on a pool thread. Missing form, process
     * list or key skips everything.
     */
    private void triggerProcess(String entityNumber, Object billPk, String triggerMode, String triggerProcess) {
        if(StringUtils.isBlank(entityNumber)){
            return;
        }
        if(StringUtils.isBlank(triggerProcess)){
            return;
        }
        if(billPk == null) {
            return;
        }
        // The trigger setting is a comma-separated list of numeric process model ids.
        String[] procs = triggerProcess.split(",");
        for (String proc : procs) {
            // A non-numeric id throws NumberFormatException to the caller, and ids after it are
            // not started.
            Long modelId = Long.parseLong(proc);
            // Each process runs through `ThreadPools.executeOnce`. The caller does not wait, and
            // failures are only logged inside the task.
            ThreadPools.executeOnce("nocode_triggerProcess2", () -> {
                try {
                    NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, billPk.toString(), triggerMode);
                }catch(Exception e){
                    logger.error(e);
                }
            });
        }
    }
}
