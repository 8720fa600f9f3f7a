/*
 * Evaluates no-code formula expressions after putting record field values into them, and also
 * builds notification text and query filters. Both evaluation paths first call
 * prepareExpressionEx, which goes through replaceModelField: it loads the bill record once per
 * entity into the context's custom parameters and replaces each ${model.field} placeholder with a
 * literal. A true flag in the returned tuple ends evaluation with that text. Otherwise the
 * expression is parsed, its variables are resolved through the context, the user-defined functions
 * it calls are built from the function library, and the formula engine runs it. getQFilter
 * separately turns a JSON filter list into one AND-ed QFilter.
 */
package kd.bos.nocode.mservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.filter.impl.RestApiFilterBuilder;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.nocode.NoCodeRuntimeServiceImpl;
import kd.bos.service.nocode.express.NoCodeExpressionContextAdapter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NoCodeRuntimeServiceImplEx extends NoCodeRuntimeServiceImpl {

    protected static final Log logger = LogFactory.getLog(NoCodeRuntimeServiceImplEx.class);
    /**
     * Span type and name shared by every formula trace span this class opens, on success and on
     * failure alike.
     */
    private static final String SPAN_TYPE_FORMULA = "nocode_formula";
    private static final String SPAN_NAME_GETEXPRESSIONVALUE = "NoCodeRuntimeServiceImpl.getExpressionValue";
    /**
     * Tag keys for the expression text, the evaluation context and the result recorded on those
     * spans.
     */
    private static final String SPAN_PARAM_EXPRESSION = "expression";
    private static final String SPAN_PARAM_CTX = "ctx";
    private static final String SPAN_PARAM_RESULT = "result";

    /**
     * Runs the full evaluation and returns null when it succeeds. A FormulaException becomes its
     * message, and a message containing 'parse error' is swapped for a fixed prompt asking the
     * user to check the expression. Exceptions of any other type are not caught here and reach the
     * caller.
     */
    @Override
    public String checkExpression(NoCodeExpCtx ctx) {
        try {
            getExpressionValue(ctx);
        } catch (FormulaException e) {
            logger.error(e);
            String message = e.getMessage();
            if (message.contains("parse error")) {
                return "表达式校验失败，请检查核对";
            }
            return e.getMessage();
        }
        return null;
    }

    @Override
    protected String mockExpression(NoCodeExpCtx ctx) {
        return ctx.getExpression();
    }
    
    /**
     * Delegates to the inherited library. Both evaluation methods pass this library to
     * ExprFuncCreator, so overriding it changes which user-defined functions resolve.
     */
    @Override
	protected FunctionManage getFuncLib() {
		return super.getFuncLib();
	}

    /**
     * Hook that both evaluation methods run first. If item1 is true, item2 is already the final
     * value and no formula is parsed. If item1 is false, item2 is the expression to evaluate and
     * may be blank.
     */
    protected Tuple<Boolean,String>  prepareExpressionEx(NoCodeExpCtx ctx){ 
        return replaceModelField(ctx);
    }

    /**
     * Follows the same steps as getExpressionValue, but any exception from parsing, variable
     * lookup, function creation or execution is logged. The substituted expression string is then
     * returned in place of a result, and nothing is thrown.
     */
    public Object  tryGetExpressionValue(NoCodeExpCtx ctx){
        Tuple<Boolean,String> tuple = prepareExpressionEx(ctx);
        if(tuple.item1){
            return tuple.item2;
        }
        String expression =tuple.item2;
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        try {
            Expr expr = FormulaEngine.parseFormula(expression);
            String[] vars =  FormulaEngine.extractVariables(expression);
            // 变量名排序
            Arrays.sort(vars);
            Map<String,Object> engineCtx = new HashMap<>(vars.length);
            // Each variable is read from the context and passed through formatVarValue before the
            // engine sees it. The map is sized to the number of variables.
            for(int i=0;i < vars.length;i++){
                String var = vars[i];
                Object varValue = ctx.getVarValue(var);
                varValue = formatVarValue(varValue,ctx);
                engineCtx.put(var,varValue);
            }
            // The visitor collects the names of the functions the parsed formula calls, so only
            // those are created, each bound to an adapter over ctx.
            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            expr.accept(funVisitor);
            Set<String>  funcs = new HashSet<>();
            funcs.addAll(funVisitor.getFuncNames());
            NoCodeExpressionContextAdapter expContext = new NoCodeExpressionContextAdapter(ctx);
            BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, this.getFuncLib(), expContext );
            Object result = FormulaEngine.execExcelFormula(expr,engineCtx,functions);

            // A span is written only after a successful run and only when realtime tracing is on;
            // it is closed at once after recording the expression, context and result.
            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                    span.addTag(SPAN_PARAM_EXPRESSION, expression);
                    span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                    span.addLocaleTag(SPAN_PARAM_RESULT, result);
                }
            }
            return result;
        }catch (Exception e){
            logger.error(e);
            logger.error("expression:" + expression);
            return expression;
        }

    }

    /**
     * Unlike tryGetExpressionValue, parsing, variable lookup and function creation sit outside the
     * try block, so their exceptions propagate without a failure span. Only a RuntimeException
     * from execution is logged, recorded on a span and rethrown, and that span is opened even when
     * realtime tracing is off.
     */
    @Override
    public Object getExpressionValue(NoCodeExpCtx ctx) throws KDException {
        Tuple<Boolean,String> tuple = prepareExpressionEx(ctx);
        if(tuple.item1){
            return tuple.item2;
        }
        String expression = tuple.item2;
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        Expr expr = FormulaEngine.parseFormula(expression);
        String[] vars =  FormulaEngine.extractVariables(expression);
        // 变量名排序
        Arrays.sort(vars);
        Map<String,Object> engineCtx = new HashMap<>(vars.length);
        for(int i=0;i < vars.length;i++){
            String var = vars[i];
            Object varValue = ctx.getVarValue(var);
            varValue = formatVarValue(varValue,ctx);
            engineCtx.put(var,varValue);
        }
        UDFunctionVisitor funVisitor = new UDFunctionVisitor();
        expr.accept(funVisitor);
        Set<String>  funcs = new HashSet<>();
        funcs.addAll(funVisitor.getFuncNames());
        NoCodeExpressionContextAdapter expContext = new NoCodeExpressionContextAdapter(ctx);
        BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, this.getFuncLib(), expContext );
        try {
            Object result = FormulaEngine.execExcelFormula(expr,engineCtx,functions);

            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                    span.addTag(SPAN_PARAM_EXPRESSION, expression);
                    span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                    span.addLocaleTag(SPAN_PARAM_RESULT, result);
                }
            }
            return result;
        } catch (RuntimeException e) {
            logger.error(e);
            logger.error("expression:" + expression);
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                span.addLocaleTag(SPAN_PARAM_EXPRESSION, expression);
                span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                span.throwException(e);
            }
            throw e;
        }
    }

    /**
     * 获取表单数据对象的字段值映射
     *
     * @param ctx
     * @param useFormatStringValue 日期字段，是否将日期转化为字符串
     * @return
     */
    private Map<String, Object> getDynamicObjectMap( NoCodeExpBillCtx ctx, boolean useFormatStringValue){
        // The cache key is the entity number plus the format flag, e.g. 'order#false', so the raw
        // and string-formatted maps of one entity are cached separately in the context's custom
        // parameters. The key leaves out the primary key, so within one context the map is keyed
        // by entity alone. An absent or empty cached map triggers a reload.
        String entityNumber = ctx.getEntityNumber();
        Object businessKey = ctx.getPkId();
        // 判断缓存中是否存在，存在直接取
        String cacheKey = entityNumber + "#" + useFormatStringValue;
        Map<String, Object> map =(Map<String, Object>)ctx.getCustomParam().get(cacheKey);
        if (map == null || map.isEmpty()) {
            // The whole record is loaded, then flattened into a field map limited to the entity's
            // selectable properties plus the primary key.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            // 取表单数据对象所有字段
            String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(entityNumber);
            String[] splitFields = selectProperties.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            map = PropertyHandleUtil.toMap(businessKey, entityNumber, "$", dynamicObject, selectSet, useFormatStringValue);
            // 将表单数据对象放入上下文缓存
            ctx.getCustomParam().put(cacheKey, map);
        }
        return map;
    }

    /**
     * Builds notification text by replacing both ${model.x} and {model.x} placeholders with
     * formatted field values; no formula is evaluated.
     */
    public String getNotifyExpression(NoCodeExpCtx ctx){
        return replaceModelField2NotifyExp(ctx);

    }
    /**
     * 表达式${model.xxxx} 提换成字段值
     * 返回值：boolean 表示是否返回替换后的值；true 是最终值，false 不是最终值
     */
    protected Tuple<Boolean,String> replaceModelField(NoCodeExpCtx ctx){
        // A blank expression gives (true, null), so both evaluators return null at once without
        // parsing.
        String expression = ctx.getExpression();
        if(StringUtils.isBlank(expression)){
            return new Tuple(true, null);
        }
        if(expression.indexOf("@@")> -1 ){
            expression = expression.substring(0,expression.indexOf("@@"));//截取掉@@及其后的部分
        }
        // Only bill contexts get substitution. Any other context returns (false, expression) after
        // the '@@' cut.
        if(ctx instanceof NoCodeExpBillCtx) {
            Map<String,Object> dynamicObjectMap = getDynamicObjectMap((NoCodeExpBillCtx)ctx,false);
            Pattern pattern = WfConsts.varModelPattern;
            // The matcher scans the expression as it stood before any replacement, while each
            // replacement is applied to the updated copy. String.replace swaps every occurrence,
            // so a repeated placeholder is fully handled at its first match.
            Matcher m = pattern.matcher(expression);
            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(((NoCodeExpBillCtx)ctx).getEntityNumber());
            String modelVar;
            String fieldId;
            while (m.find()) {
                modelVar = m.group();
                fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
                // Placeholders whose field is not in the map stay in the text unchanged.
                if(dynamicObjectMap.containsKey(fieldId)){
                    Object fieldValue = dynamicObjectMap.get(fieldId);
                    // A null value in an expression that tests '= null' or '<> null' becomes the
                    // literal null. For example, '${model.f} <> null' turns into 'null <> null',
                    // and the whole-expression check below is skipped.
                    if(fieldValue == null && isCheckNullExp(expression)){
                        expression = expression.replace(modelVar,"null");
                        continue;
                    }
                    String sFieldValue = (fieldValue == null)?"":fieldValue.toString();
                    IDataEntityProperty property  = dt.findProperty(fieldId);
                    // By Java precedence the non-blank test applies only to INoCodeRefBillProp.
                    // Text and date-time values are always quoted, even when empty (giving ''),
                    // while a reference value is quoted only when it is non-blank.
                    if(property != null&&(property instanceof TextProp
                            || property instanceof DateTimeProp || property instanceof INoCodeRefBillProp && StringUtils.isNotBlank(sFieldValue))){
                        sFieldValue = sureQuotation(sFieldValue, expression, modelVar);
                    }else if (property instanceof ComboProp){
                        String v="";
                        // A combo value held as a list of ValueMapItemVO is joined with commas,
                        // e.g. items A and B give 'A,B', and is then quoted like text.
                        if(fieldValue instanceof List){//this para means combbox type
                            List<ValueMapItemVO> combValue =(List<ValueMapItemVO> )fieldValue;
                            for (ValueMapItemVO valueMapItem : combValue ){
                                if(StringUtils.isNotBlank(v)){
                                    v +=",";
                                }
                                v += valueMapItem.getValue();
                            }
                        }else{
                            v = sFieldValue;
                        }
                        sFieldValue = sureQuotation(v, expression, modelVar);
                    }else if (property instanceof DecimalProp && StringUtils.isBlank(sFieldValue)){
                        sFieldValue = "null";
                    }else if (property instanceof INoCodeRefBillProp && StringUtils.isBlank(sFieldValue)){
                        sFieldValue = "null";
                    }
                    expression = expression.replace(modelVar,sFieldValue);
                    // When the whole expression was just this placeholder, the text now equals the
                    // value and is returned as final. For example, '${model.name}' on a text field
                    // with value abc becomes "'abc'" and returns (true, "'abc'").
                    if(sFieldValue !=null && sFieldValue.equalsIgnoreCase(expression)){
                        return new Tuple(true, expression);
                    }
                }
            }
        }
        return new Tuple(false, expression);

    }

    /**
     * 确保引号：值按公式的文本写法写入，其中的引号写两遍；原始表达式中已有引号时不再添加
     * @param value
     * @param expression
     * @param modelVar
     * @return
     */
    private String sureQuotation(String value, String expression, String modelVar){
        // Example: a value O'Brien with no quote before the placeholder becomes 'O''Brien'. If the
        // placeholder follows a double quote, a value a"b becomes a""b.
        boolean bHas = hasQuotation(expression, modelVar);
        if (bHas){
            // Only the first occurrence of the placeholder decides which quote character is
            // doubled.
            String quote = expression.substring(expression.indexOf(modelVar) - 1, expression.indexOf(modelVar));
            return value.replace(quote, quote + quote);
        }
        return "'" + value.replace("'", "''") + "'";
    }

    private boolean hasQuotation(String expression,String modelVar){
        // An index of 0 or a missing placeholder leaves no preceding character, so no quote is
        // assumed.
        int idx = expression.indexOf(modelVar);
        if (idx <=0 ){
            return false;
        }
        String preChar = expression.substring(idx-1,idx);
        return "'".equalsIgnoreCase(preChar) || "\"".equalsIgnoreCase(preChar);
    }


    /**
     * 是否需要校验null
     * @param expression
     * @return
     */
    private boolean isCheckNullExp(String expression){
        // A plain substring test: '>= null' and '<= null' also match because they contain '=
        // null', while 'x=null' without a space does not.
        if(StringUtils.isBlank(expression)){
            return false;
        }
        return expression.indexOf("<> null") != -1 || expression.indexOf("= null") != -1;
    }
    /**
     *  表达式${model.xxxx} 提换成字段值 和{model.xxxx} 少$符号，{model.xxxx}的值用于通知消息
     */
    protected String replaceModelField2NotifyExp(NoCodeExpCtx ctx){
        // A blank expression gives null. Otherwise the map holds string-formatted values, with
        // dates as strings, and values are inserted raw without any quoting.
        String expression = ctx.getExpression();
        if(StringUtils.isBlank(expression)){
            return null;
        }
        if(expression.indexOf("@@")> -1){
            expression = expression.substring(0,expression.indexOf("@@"));//截取掉@@及其后的部分
        }
        if(ctx instanceof NoCodeExpBillCtx) {
            Map<String,Object> dynamicObjectMap = getDynamicObjectMap((NoCodeExpBillCtx)ctx,true);
            Pattern pattern = WfConsts.varModelPattern;
            Matcher m = pattern.matcher(expression);
            String modelVar;
            String fieldId;
            while (m.find()) {
                modelVar = m.group();
                fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
                if(dynamicObjectMap.containsKey(fieldId)){
                    Object fieldValue = dynamicObjectMap.get(fieldId);
                    String sFieldValue = (fieldValue == null)?"":fieldValue.toString();
                    expression = expression.replace(modelVar,sFieldValue);
                }
            }
            //{model.xxxx} 少$符号
            Pattern patternMsg = Pattern.compile("(\\{model\\..+?\\})");
            Matcher mMsg = patternMsg.matcher(expression);
            while (mMsg.find()) {
                modelVar = mMsg.group();
                fieldId = modelVar.replaceAll("\\{model\\.(.+?)\\}", "$1");
                if(dynamicObjectMap.containsKey(fieldId)){
                    Object fieldValue = dynamicObjectMap.get(fieldId);
                    String sFieldValue = (fieldValue == null)?"":fieldValue.toString();
                    expression = expression.replace(modelVar,sFieldValue);
                }
            }
        }
        // Query-result and audit-result codes are then replaced with their display names from
        // WfConsts, for bill and non-bill contexts alike.
        if(expression.indexOf(WfConsts.QueryResultEnum.HasData.getCode())!=-1){
            expression = StringUtils.replace(expression,WfConsts.QueryResultEnum.HasData.getCode(),WfConsts.QueryResultEnum.HasData.getName());
        }
        if(expression.indexOf(WfConsts.QueryResultEnum.NonData.getCode())!=-1){
            expression =StringUtils.replace(expression,WfConsts.QueryResultEnum.NonData.getCode(),WfConsts.QueryResultEnum.NonData.getName());
        }
        if(expression.indexOf(WfConsts.AuditResultEnum.Consent.getCode())!=-1){
            expression =StringUtils.replace(expression,WfConsts.AuditResultEnum.Consent.getCode(),WfConsts.AuditResultEnum.Consent.getName());
        }
        if(expression.indexOf(WfConsts.AuditResultEnum.Terminate.getCode())!=-1){
            expression =StringUtils.replace(expression,WfConsts.AuditResultEnum.Terminate.getCode(),WfConsts.AuditResultEnum.Terminate.getName());
        }
        return expression;
    }

    /**
     * Blank JSON gives null. The FilterItem list is turned into a REST API filter string for the
     * entity, parsed into QFilters, and these are AND-ed left to right. An empty array also yields
     * null.
     */
    @Nullable
    public QFilter getQFilter(@NotNull String entityNumber, @Nullable String filterJson) {

        if (StringUtils.isBlank(filterJson)){
            return null;
        }
        List<FilterItem> filterItems  = SerializationUtils.fromJsonStringToList(filterJson, FilterItem.class);
        String restApiFilterStr = RestApiFilterBuilder.getInstance().buildFilter(filterItems, entityNumber);
        QFilter[] filters = FilterUtil.getQFilters (entityNumber, restApiFilterStr);
        return  Arrays.stream(filters).reduce((e1,e2) -> e1.and(e2)).orElse(null);
    }
}
