/*
 * Serves the list-export REST endpoint. The part of the URL after "/export" picks one of five
 * actions: submit a new export task, poll its progress, get its download URLs, cancel it, or list
 * the columns that can be exported. Submitting runs preCheck (row-count cap and selected-field
 * check) and then builds the filters. These are the request filters, the user's data-rule filter
 * and the active list-schema filter. It hands ExportHelper a deferred query and returns the task
 * id. Progress, download and cancel take that id, load the task from the export record form and
 * check export permission on the task's form. Every action reads its input from the first map of
 * the request's data list.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.ExportHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.restapi.vo.ExportConfig;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @description: 导出
 */
public class ListExportServiceImpl implements SaveRestApiService {
    /**
     * Used both to match the path and to split the URL. The optional trailing slash means
     * ".../export" and ".../export/" both leave an empty action.
     */
    private static final String REGEX = "/export/?";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    /**
     * Prefixes for the query names: the form id is appended, e.g. "nocode.export." + formid for
     * the export query and "nocode.export.check." + formid for the count in preCheck.
     */
    private static final String ALGO_PREFIX = "nocode.export.";
    private static final String ALGO_CHECK_PREFIX = "nocode.export.check.";
    /**
     * Used in preCheck only with ">", so exactly 10,000,000 rows is still allowed and 10,000,001
     * fails.
     */
    private static final int EXPORT_MAX_COUNT = 10000000;
    private static final String FORM_RECORD = "bos_nocode_export_record";
    private static final String TASK_ID = "taskId";
    private static final String STATUS = "status";
    /**
     * Shared static instance that submit uses to look up the current user's active list schema and
     * its filter rows.
     */
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();


    @Override
    public boolean match(String path) {
        // find() rather than matches(), so any path that contains "/export" is handled here, e.g.
        // ".../export/cols".
        return PATTERN.matcher(path).find();
    }

    /**
     * Returns whatever follows the first "/export" match. ".../export/progress" splits into [head,
     * "progress"] and gives "progress". ".../export" yields one piece and gives "", which execute
     * treats as a submit. ".../export/a/b" gives "a/b", which execute rejects.
     */
    private String getAction(RestApiSaveParam param) {
        String url = param.getRequest().getUrl();
        //即将匹配的字符后面的子串
        String[] split = url.split(REGEX);
        String action = "";
        if (split.length > 1) {
            action = split[1];
        }
        return action;
    }

    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {

        String action = getAction(param);
        RestApiServiceData result;
        // progress = 查询进度  cancel  = 取消
        switch (action) {
            case "progress":
                result = queryProgress(param);
                break;
            case "download":
                result = download(param);
                break;
            case "cancel":
                result = cancel(param);
                break;
            case "cols":
                result = listCols(param);
                break;
            case "":
                result = submit(param);
                break;
            default:
                throw new RestApiException("unknown request");
        }

        return result;
    }

    /**
     * Only a task in finished status can be downloaded. The response row holds "urls", a list of
     * full attachment URLs.
     */
    private RestApiServiceData<RestApiQuerySingleResult> download(RestApiSaveParam param) {
        long start = System.currentTimeMillis();

        Map<String, Object> p = param.getDataList().get(0);
        String taskId = (String) p.get(TASK_ID);

        // A missing record throws before the permission check, so the check always has a record to
        // read the form id from.
        DynamicObject dao = BusinessDataServiceHelper.loadSingle(taskId, FORM_RECORD);
        if (dao == null) {
            throw new RestApiException("unknown task");
        }
        verifyExportPerm(dao);
        int status = dao.getInt(STATUS);
        if (ExportHelper.TaskStatus.find(status) != ExportHelper.TaskStatus.finished) {

            // Turns the raw status value into its combo item name for the error message. If no
            // property is named "status", the message ends with an empty string.
            String s = "";
            for (IDataEntityProperty property : dao.getDataEntityType().getProperties()) {
                if (property.getName().equals(STATUS)) {
                    ComboProp prop = (ComboProp) property;
                    s = prop.getItemByName(dao.getString(STATUS));
                    break;
                }
            }

            throw new RestApiException("invalid task status:" + s);
        }

        String urls = dao.getString("urls");

        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();

        HashMap<String, Object> row = new HashMap<>();


        ArrayList<String> list = new ArrayList<>();
        // The task's "urls" field is a JSON array of stored attachment paths; each one is expanded
        // to a full URL in array order.
        JSONArray parse = JSON.parseArray(urls);
        for (int i = 0; i < parse.size(); i++) {
            String path = parse.getString(i);
            list.add(UrlService.getAttachmentFullUrl(path));
        }
        row.put("urls", list);
        result.setRow(row);
        result.setTotalCount(1);


        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }


    /**
     * 预检查：
     * - 是否超量
     *
     * @param param
     */
    private void preCheck(RestApiSaveParam param) {
        // The form id is written onto both the param and its request before the filters are built
        // from them, and submit repeats the same step.
        Map<String, Object> p = param.getDataList().get(0);
        String formid = (String) p.get("formid");
        param.setFormId(formid);
        param.getRequest().setFormId(formid);
        Pair<Boolean, QFilter[]> qFilters = FilterUtil.getQFilters(param);

        // 允许导出最大数据量 1千万
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_CHECK_PREFIX + formid,
                formid,
                "id",
                qFilters.getValue(),
                null);
        // Counts ids under the request filters only. The data-rule and schema filters that submit
        // adds later are not part of this count. The DataSet is closed right after counting.
        int count = dataSet.count("id", false);
        dataSet.close();
        if (count > EXPORT_MAX_COUNT) {
            throw new RestApiException("导出数据量超限,当前导出数据量上限:%s", EXPORT_MAX_COUNT);
        }

        String[] keys = new String[0];
        try {
            // "selects" is a comma-separated list of field keys split without trimming, so "a, b"
            // yields " b", which fails the field lookup. A non-String value fails the cast and is
            // rethrown as RestApiException.
            if (p.containsKey("selects")) {
                String selects = (String) p.get("selects");
                keys = selects.split(",");
            }
        } catch (Exception e) {
            throw new RestApiException(e);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formid);

        Map<String, IDataEntityProperty> fields = dataEntityType.getAllFields();
        // Each selected key must be a field of the entity and pass canExport. When no selects are
        // given, no column is checked.
        if (keys.length > 0) {
            for (String key : keys) {
                IDataEntityProperty property = fields.get(key);
                if (property == null) {
                    throw new RestApiException("unknown property:" + key);
                }
                if (!canExport(property)) {
                    throw new RestApiException("unsupported export property:" + key);
                }
            }
        }
    }

    /**
     * 导出任务须有其表单的导出权限，同提交导出
     *
     * @param task 导出记录
     */
    private void verifyExportPerm(DynamicObject task) {
        // Takes the form id from the task record, not the request, so permission follows the form
        // the task was created for.
        String formid = task.getString("formid");
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.export, MetadataDao.getAppNumberByEntityNumber(formid), formid);
    }

    /**
     * 附件，图片，富文本，图形，子表，不能导出
     *
     * @param property
     * @return
     */
    private boolean canExport(IDataEntityProperty property) {
        // Rejects only the five listed property kinds; any other property type counts as
        // exportable.
        return !((property instanceof NoCodeAttachmentProp
                || property instanceof PictureProp
                || property instanceof NoCodeRichTextProp
                || property instanceof NoCodeGraphicDisplayProp
                || property instanceof EntryProp));
    }

    /**
     * 获取表单字段权限后的所有字段列表, 包含是否可以导出的标识
     *
     * @param param
     * @return
     */
    private RestApiServiceData listCols(RestApiSaveParam param) {
        // Fields the user may not view are removed before the rows are built, so they are missing
        // from the result rather than flagged. Each row carries key, localized name and canExport,
        // plus "reason" only when canExport is false.
        long start = System.currentTimeMillis();
        Map<String, Object> p = param.getDataList().get(0);
        String formid = (String) p.get("formid");
        String appId = MetadataDao.getAppNumberByEntityNumber(formid);
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.export, appId, formid);
        Map<String, IDataEntityProperty> fields = ListConfigUtils.getDirectFields(formid);

        // 权限加成
        Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(appId, formid);
        for (String field : hides) {
            fields.remove(field);
        }

        List<Map<String, Object>> rows = new ArrayList<>();

        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            Map<String, Object> row = Maps.of("key", entry.getKey(),
                    "name", entry.getValue().getDisplayName().getLocaleValue());
            boolean canExport = canExport(entry.getValue());
            row.put("canExport", canExport);
            if (!canExport) {
                row.put("reason", "此表单内容的类型不支持导出");
            }

            rows.add(row);
        }
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(rows);
        result.setTotalCount(rows.size());
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
     * 提交导出任务
     *
     * @param param
     * @return
     */
    private RestApiServiceData<RestApiQuerySingleResult> submit(RestApiSaveParam param) {
        // preCheck runs before the export-permission check below. A user without permission can
        // therefore get a count-limit or unknown-property error first.
        preCheck(param);

        long start = System.currentTimeMillis();
        Map<String, Object> p = param.getDataList().get(0);
        String formid = (String) p.get("formid");
        String appId = MetadataDao.getAppNumberByEntityNumber(formid);
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.export, appId, formid);
        param.setFormId(formid);
        param.getRequest().setFormId(formid);
        Pair<Boolean, QFilter[]> qFilters = FilterUtil.getQFilters(param);

        String[] keys = new String[0];
        try {
            if (p.containsKey("selects")) {
                String selects = (String) p.get("selects");
                keys = selects.split(",");
            }
        } catch (Exception e) {
            throw new RestApiException(e);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formid);
        ExportConfig config = new ExportConfig(dataEntityType, formid);
        // The column order is set only when selects are given.
        if (keys.length > 0) {
            config.setColSeq(Arrays.asList(keys));
        }

        // A missing or empty order_by falls back to sorting by "id".
        String orderBy = (String) p.get("order_by");
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "id";
        }


        ExportHelper exporter = new ExportHelper();
        // Copied into effectively final locals so the lambda below can capture them.
        String finalOrderBy = orderBy;

        QFilter[] filters = qFilters.getValue();

        // 追加数据权限
        long uid = RequestContext.get().getCurrUserId();
        QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, appId, formid);
        // ArrayUtils.addAll returns a new array with the data-rule filter as its last element.
        filters = ArrayUtils.addAll(filters, new QFilter[]{filter});

        // The current user's active list schema supplies JSON filter rows. These are turned into a
        // filter string and then into QFilters, which are appended only when at least one results.
        long activeSchemaId = LIST_SCHEMA_SERVICE.getActiveSchemaId(RequestContext.get().getCurrUserId(), formid);
        List<Map<String, Object>> filterRows = LIST_SCHEMA_SERVICE.getFilterRows(activeSchemaId);
        // json 格式的筛选方案解析为筛选语句
        String listSchemaFilterStr = ListFilterConfigUtils.buildFilter(filterRows, formid);
        QFilter[] schemaFilter = FilterUtil.getQFilters(formid, listSchemaFilterStr);
        if (schemaFilter.length > 0) {
            // 附加筛选方案的过滤条件
            filters = ArrayUtils.addAll(filters, schemaFilter);
        }

        QFilter[] finalFilters = filters;
        // Only the supplier is registered here; the query itself runs when ExportHelper calls it.
        exporter.setDataSetBuilder(() -> QueryServiceHelper.queryDataSet(ALGO_PREFIX + formid,
                formid,
                "id",
                finalFilters,
                finalOrderBy));

        // The returned id is what the client sends back as "taskId" to progress, download and
        // cancel.
        String taskId = exporter.submit(config);
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        HashMap<String, Object> row = new HashMap<>();
        row.put(TASK_ID, taskId);
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }


    private RestApiServiceData<RestApiQuerySingleResult> queryProgress(RestApiSaveParam param) {

        long start = System.currentTimeMillis();

        Map<String, Object> p = param.getDataList().get(0);
        String taskId = (String) p.get(TASK_ID);
        DynamicObject r;
        // The existence check runs before the load, so an unknown id fails with "unknown task".
        boolean exists = QueryServiceHelper.exists(FORM_RECORD, taskId);
        if (!exists) {
            throw new RestApiException("unknown task");
        }
        r = BusinessDataServiceHelper.loadSingle(taskId, FORM_RECORD);
        verifyExportPerm(r);


        double data = ExportHelper.getProgress(taskId);
        // A zero progress reading is reported as complete when the record's status is finished.
        // Any other status keeps the zero.
        if (data == 0) {
            int s = r.getInt(STATUS);
            ExportHelper.TaskStatus status = ExportHelper.TaskStatus.find(s);
            if (status == ExportHelper.TaskStatus.finished) {
                data = 1D;
            }
        }
        // Scales the fraction to a percentage, e.g. 0.35 becomes 35.0 and a finished task becomes
        // 100.0.
        data *= 100;

        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();

        HashMap<String, Object> row = new HashMap<>();
        row.put("progress", data);
        // Returns the raw stored status value, not the combo display name that download uses in
        // its error message.
        row.put("status", r.getString(STATUS));
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private RestApiServiceData<RestApiQuerySingleResult> cancel(RestApiSaveParam param) {

        long start = System.currentTimeMillis();
        Map<String, Object> p = param.getDataList().get(0);
        String taskId = (String) p.get(TASK_ID);
        DynamicObject dao = BusinessDataServiceHelper.loadSingle(taskId, FORM_RECORD);
        // The permission check runs only when the record is found. ExportHelper.cancel is called
        // either way, and its boolean is returned as "canceled".
        if (dao != null) {
            verifyExportPerm(dao);
        }
        boolean canceled = ExportHelper.cancel(taskId);

        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        HashMap<String, Object> row = new HashMap<>();
        row.put("canceled", canceled);
        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setRow(row);
        result.setTotalCount(1);
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }
}
