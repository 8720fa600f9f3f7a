/*
 * Runs a multi-step spreadsheet import over one REST path: execute reads the action word after
 * "/customimport/" and dispatches to getsheet, datapreview, getpropertyconfig, impreview,
 * dataimport or clear. Each step reads its parameters from the first entry of the request's data
 * list and pages through a sheet with createPreviewData, which stores the paging state and result
 * in a per-thread CustomImportContext that the callers then read back. Import previews and form
 * configurations live in a cluster-wide cache under keys built from the file url, sheet name,
 * zero-based start row and column, or form id, and clear and importData remove them. After saving,
 * importData appends to select-item fields any option values found in the saved rows and writes
 * the form and entity metadata back.
 */
package kd.bos.nocode.restapi.service.customimport;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiCustomImportResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiImportPreviewResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiPropertyConfigResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiSheetResult;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.utils.ColorUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 * 自定义导入入口
 */

public class CustomImportServiceImpl implements SaveRestApiService {
    private static final Log log = LogFactory.getLog(CustomImportServiceImpl.class);

    /**
     * Serves both jobs: match looks for it anywhere in the path, and getAction splits the url on
     * it to get the action name.
     */
    private static final String REGEX = "/customimport/?" ;

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    private static final String FORMID = "formId";

    public static final String FILEURL = "fileUrl";

    public static final String SHEETNAME = "sheetName";

    private static final String FIELDTYPE = "fieldType";

    /**
     * Cache key prefix, not a folder: the cached value under this prefix plus the file url is a
     * local temp file path, which clear deletes.
     */
    private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";

    /**
     * Middle part of preview cache keys, which take the form url + this + sheetName + "_row_" + r
     * + "_col_" + c, where r and c are the zero-based start row and column.
     */
    private static final String PREVIEW_DATA = "_nocode_preview_data_";

    /**
     * Middle part of the form configuration cache key url + this + formId; getPropertyConfig reads
     * that key and clear removes it.
     */
    private static final String FORM_CONFIG = "nocode_customimport_form_config_by_";

    private static final String EXCEL_HEAD = "excelHead";

    private static final String EXCEL_ROW = "excelRow";
    
    /**
     * Key of the row's status cell; buildPromptMessage counts a row as an update when this cell
     * holds "替换" and as an addition otherwise.
     */
    private static final String ROW_TAG = "rowTag";

    // 服务只有一个实例，被所有请求共用，所以每次请求的状态按线程保存
    private final ThreadLocal<Boolean> isImportDataError = new ThreadLocal<>();

    /**
     * Replaced on every createPreviewData call; callers read total count and preview data from it
     * right after that call, on the same thread.
     */
    private final ThreadLocal<CustomImportContext> ctx = new ThreadLocal<>();

    // 集群内使用同一个缓存
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));

    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("CustomImportServiceThreadPool", 2, 6);

    @Override
    public boolean match(String path) {
        // find() rather than matches(), so any path containing "/customimport" is routed here,
        // whatever comes before or after it.
        return PATTERN.matcher(path).find();
    }

    private String getAction(RestApiSaveParam param) {
        // 从请求url中截取action
        String url = param.getRequest().getUrl();
        // For example ".../customimport/getsheet" splits into two parts and yields "getsheet";
        // split drops trailing empty strings, so a url ending right after the marker gives one
        // part and an empty action.
        String[] split = url.split(REGEX);
        String action = "";
        if (split.length > 1) {
            action = split[1];
        }
        return action;
    }

    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {
        // An empty or unrecognized action reaches the default branch and throws RestApiException.
        String action = getAction(param);
        switch(action) {
            case "getsheet":
                return getSheet(param);
            case "datapreview":
                return dataPreview(param);
            case "getpropertyconfig":
                return getPropertyConfig(param);
            case "impreview":
                return importPreview(param);
            case "dataimport":
                return importData(param);
            case "clear":
                return clear(param);
            default:
                throw new RestApiException("unknown request");
        }
    }

    /**
    * @apiDescription getsheet
    * @apiGroup I_CustomImport
    *
    * @apiParam (业务参数) {String} fileUrl 文件地址
    *
    * @apiSuccessExample {json} resultData
    * {
    *     "data": {
    *          "sheetNames": xxx,
    *          "previewData": xxx
    *     },
    *     "success": true,
    *     "message": "",
    *     "execTime": 52
    * }
    */
    private RestApiServiceData<RestApiSheetResult> getSheet(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> importParam = param.getDataList().get(0);
        // fileUrl is required; a missing key fails on toString with a NullPointerException before
        // any work starts.
        String url = importParam.get(FILEURL).toString();
        RestApiResponse<RestApiSheetResult> response = new RestApiResponse<>();
        RestApiSheetResult restApiSheetResult = new RestApiSheetResult();
        // 获取sheet集合
        List<String> sheetNames = NoCodeExcelReader.getSheetName(url);
        // 获取第一个sheet中的数据生成预览数据
        Map<String, List<ExcelRowMappingInformation>> previewData = createPreviewData(url, sheetNames.get(0), 1,1, 10, 1);
        // The first preview page uses 1-based row 1, column 1, page size 10 and page 1; a workbook
        // with no sheet names fails at sheetNames.get(0).
        restApiSheetResult.setSheetNames(sheetNames);
        restApiSheetResult.setPreviewData(previewData);
        // ctx holds this thread's latest createPreviewData call, so the total count read here belongs
        // to the preview just built; a call in between would change it.
        restApiSheetResult.setTotalCount(ctx.get().getTotalCount());
        response.setData(restApiSheetResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
    * @apiDescription datapreview
    * @apiGroup I_CustomImport
    *
    * @apiParam (业务参数) {String} fileUrl 文件地址
    *
    * @apiParam (业务参数) {String} sheetName sheet名称
    *
    * @apiParam (业务参数) {int} row 从第几行开始
    *
    * @apiParam (业务参数) {int} col 从第几列开始
    *
    * @apiParam (业务参数) {int} pageSize 一页多少行数据
    *
    * @apiParam (业务参数) {int} pageNo 第几页
    *
    * @apiSuccessExample {json} resultData
    * {
    *     "data": {
    *          "previewData": xxx
    *     },
    *     "success": true,
    *     "message": "",
    *     "execTime": 52
    * }
    */
    private RestApiServiceData<RestApiSheetResult> dataPreview(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> importParam = param.getDataList().get(0);
        String url = importParam.get(FILEURL).toString();
        String sheetName = importParam.get(SHEETNAME).toString();
        // Concatenating with "" lets a numeric value or a numeric string parse alike; a missing
        // key becomes "null" and throws NumberFormatException.
        int row = Integer.parseInt(importParam.get("row") + "");
        int col = Integer.parseInt(importParam.get("col") + "");
        int pageSize = Integer.parseInt(importParam.get("pageSize") + "");
        int pageNo = Integer.parseInt(importParam.get("pageNo") + "");
        RestApiSheetResult restApiSheetResult = new RestApiSheetResult();
        RestApiResponse<RestApiSheetResult> response = new RestApiResponse<>();
        // 获取指定sheet中的数据生成预览数据
        Map<String, List<ExcelRowMappingInformation>> previewData = createPreviewData(url, sheetName, row, col, pageSize, pageNo);
        restApiSheetResult.setPreviewData(previewData);
        restApiSheetResult.setTotalCount(ctx.get().getTotalCount());
        response.setData(restApiSheetResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
     * 读取excel指定sheet的分页数据，行列号从1开始
     */
    private Map<String, List<ExcelRowMappingInformation>> createPreviewData(String url, String sheetName, int row, int col, int pageSize, int pageNo) {
        // Turns 1-based row and column into 0-based offsets, so row 4 becomes 3; a value of 0 or
        // below is passed through unchanged.
        if (row > 0) {
            row = row - 1;
        }
        if (col > 0) {
            col = col - 1;
        }
        // A fresh context per call drops whatever the previous call on this thread left behind, so
        // values read from ctx always describe the latest read.
        ctx.set(new CustomImportContext(url, sheetName, row, col, pageSize, pageNo));
        // 每次调用都创建新的CustomSheetHandler对象
        CustomSheetHandler customSheetHandler = new CustomSheetHandler(ctx.get(), row, col);
        // The reader fills the context, and the handler built over that same context, with the
        // page's rows and total count; the method returns only what the context then holds.
        NoCodeExcelReader.getPreviewData(url, sheetName, customSheetHandler, ctx.get());
        return ctx.get().getPreviewData();
    }

    /**
    * @apiDescription getpropertyconfig
    * @apiGroup I_CustomImport
    *
    * @apiParam (业务参数) {String} formId 表单id
    *
    * @apiParam (业务参数) {String} fileUrl 文件地址
    */
    private RestApiServiceData<List<RestApiPropertyConfigResult>> getPropertyConfig(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> importParam = param.getDataList().get(0);
        String formId = importParam.get(FORMID).toString();
        String url = importParam.get(FILEURL).toString();
        // isBack must be present, since unboxing a null Boolean throws.
        boolean isBack = (Boolean)importParam.get("isBack");
        // 返回上一步时清除预览数据缓存
        if (isBack) {
            String sheetName = importParam.get(SHEETNAME).toString();
            int row = Integer.parseInt(importParam.get("row") + "");
            int col = Integer.parseInt(importParam.get("col") + "");
            // Uses row - 1 and col - 1 so the key matches the one importPreview stored: with
            // 1-based row 4 and col 1 the key ends "_row_3_col_0".
            cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + (row - 1) + "_col_" + (col - 1));
        }
        RestApiResponse<List<RestApiPropertyConfigResult>> response = new RestApiResponse<>();
        // A cached configuration is deserialized and returned as is; on a miss the method builds a
        // new list and does not write it to the cache here.
        String cacheFormConfigStr = (String)cache.get(url + FORM_CONFIG + formId);
        // 有缓存的表单配置则直接返回
        if (cacheFormConfigStr != null) {
            List<RestApiPropertyConfigResult> cachePerpropConfig = SerializationUtils.fromJsonStringToList(cacheFormConfigStr, RestApiPropertyConfigResult.class);
            response.setData(cachePerpropConfig);
            return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
        }
        // 没有缓存则创建
        List<RestApiPropertyConfigResult> perpropConfig = CustomImportHelper.buildRestApiPropertyConfigResults(formId, url);
        response.setData(perpropConfig);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    /**
     * @apiDescription impreview
     * @apiGroup I_CustomImport
     *
     * @apiParam (业务参数) {String} fileUrl 文件地址
     *
     * @apiParam (业务参数) {String} sheetName sheet名称
     *
     * @apiParam (业务参数) {String} formId 表单id
     *
     * @apiParam (业务参数) {int} row 从第几行开始
     *
     * @apiParam (业务参数) {int} col 从第几列开始
     *
     * @apiParam (业务参数) {int} pageSize 一页多少行数据
     *
     * @apiParam (业务参数) {int} pageNo 第几页
     *
     * @apiParam (业务参数) {Boolean} isNeedMsg 是否需要提示信息
     *
     * @apiParam (业务参数) {Boolean} isUpdate 是否是匹配字段新增或替换
     *
     * @apiParam (业务参数) {List<String>} updateCond 匹配参数
     *
     * @apiParam (业务参数) {Map<String, Map<String, Object>>} config 属性映射关系
     *
     * @apiSuccessExample {json} resultData
     * {
     *     "data": {
     *          "promptMessage": xxx,
     *          "importpreviewData": xxx
     *     },
     *     "success": true,
     *     "message": "",
     *     "execTime": 52
     * }
     */
    private RestApiServiceData<RestApiImportPreviewResult> importPreview(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        Map<String, Object> importParam = param.getDataList().get(0);
        // 得到参数
        String url = importParam.get(FILEURL).toString();
        String sheetName = importParam.get(SHEETNAME).toString();
        String formId = importParam.get(FORMID).toString();
        int row = Integer.parseInt(importParam.get("row") + "");
        int col = Integer.parseInt(importParam.get("col") + "");
        // amount and page size only the final paged read; the checking read when isNeedMsg is true
        // always asks for page size 1000, page 1.
        int amount = Integer.parseInt(importParam.get("pageSize") + "");
        int page = Integer.parseInt(importParam.get("pageNo") + "");
        // 是否需要提示信息，刷新不需要提示信息
        boolean isNeedMsg = (Boolean)importParam.get("isNeedMsg");
        RestApiResponse<RestApiImportPreviewResult> response = new RestApiResponse<>();
        RestApiImportPreviewResult restApiImportPreviewResult = new RestApiImportPreviewResult();
        // 点击刷新导入不需要校验
        if (isNeedMsg) {
            // 需要提示信息时读取全部行数据进行校验
            Map<String, List<ExcelRowMappingInformation>> previewData = createPreviewData(url, sheetName, row, col, 1000, 1);
            // 是否按匹配字段替换
            boolean isUpdate = (Boolean)importParam.get("isUpdate");
            // 得到匹配字段
            List<String> updateConds = (List) SerializationUtils.fromJsonString(importParam.get("updateCond").toString(), List.class);
            // 得到字段的配置
            Map<String, Map<String, Object>> config = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(importParam.get("config").toString(), Map.class);
            Map<String, List<ExcelRowMappingInformation>> importpreviewData;
            try {
                // 得到导入的预览数据，这里已经校验excel数据与字段配置
                importpreviewData = CustomImportHelper.buildImportPreviewData(formId, url, previewData, isUpdate, updateConds, config);
            } catch (KDBizException e) {
                // 构建预览数据失败时返回错误信息
                return RestApiServiceData.ofFalse("-1", e.getMessage(), response, System.currentTimeMillis() - start);
            }
            // Stores the checked preview for one hour under the zero-based key, the same key
            // getPropertyConfig removes when the user steps back.
            cache.put(url + PREVIEW_DATA + sheetName + "_row_" + (row - 1) + "_col_" + (col - 1), SerializationUtils.toJsonString(importpreviewData), 1, TimeUnit.HOURS);
            // 获取统计信息以及拿到是否有错误数据
            String promptMessage = buildPromptMessage(importpreviewData, row);
            restApiImportPreviewResult.setPromptMessage(promptMessage);
            // Set only in this branch; when isNeedMsg is false the result's error flag is left
            // untouched.
            restApiImportPreviewResult.setImportDataError(isImportDataError.get());
        }
        // 根据分页构建预览数据
        Map<String, List<ExcelRowMappingInformation>> importpreviewData = createPreviewData(url, sheetName, row, col, amount, page);
        restApiImportPreviewResult.setTotalCount(ctx.get().getTotalCount());
        restApiImportPreviewResult.setImportpreviewData(importpreviewData);
        response.setData(restApiImportPreviewResult);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }


    /**
     * 根据预览数据构建提示信息
     *
     * @param importpreviewData 预览数据
     * @param row 起始行号
     * @return 提示信息
     */
    private String buildPromptMessage(Map<String, List<ExcelRowMappingInformation>> importpreviewData, int row) {
        // Counts additions, updates and error rows in one pass over the "excelRow" list, which
        // must be present in the map.
        int addCount = 0;
        int updateCount = 0;
        int errorCount = 0;
        List<String> showErrorRowIndex = new ArrayList<>();
        List<Integer> errorRowIndex = new ArrayList<>();
        // 遍历统计错误、新增与替换数据
        for (ExcelRowMappingInformation rowMappingInformation : importpreviewData.get(EXCEL_ROW)) {
            if (rowMappingInformation.isError()) {
                errorCount++;
                // Turns the row sequence into a position relative to the start row, for example
                // sequence "5" with start row 3 gives 3.
                errorRowIndex.add(Integer.parseInt(rowMappingInformation.getRowSeq()) - row + 1);
                // Recomputes the ranges from the full error list on each error, so after the loop
                // it reflects every error row.
                showErrorRowIndex = transParam(errorRowIndex);
            } else {
                // The status cell must exist on every row without an error, because its cell info
                // is read without a null check.
                if ("替换".equals(rowMappingInformation.getCellInfors().get(ROW_TAG).getCellValue())) {
                    ++updateCount;
                } else {
                    ++addCount;
                }
            }
        }
        String promptMessage;
        if (errorCount > 0) {
            // Error ranges are joined with a full-width comma, for example "3~5，8".
            promptMessage = String.format("新增%d条数据，替换%d条数据；\n存在%d条错误数据，错误行号分别是：%s", addCount, updateCount, errorCount, String.join("，", showErrorRowIndex));
            // importPreview reads this flag right after this method returns, on the same thread.
            isImportDataError.set(true);
        } else {
            promptMessage = String.format("新增%d条数据，替换%d条数据；", addCount, updateCount);
            isImportDataError.set(false);
        }
        return promptMessage;
    }

    /**
     * 把所有连续数字调整为x~y形式
     *
     * @param params 参数
     * @return 转换后的参数
     */
    private static List<String> transParam (List<Integer> params) {
        // Keyed by the first number of each run; LinkedHashMap keeps runs in the order met, and a
        // later put on the same key overwrites the run's text.
        Map<Integer, String> map = new LinkedHashMap<>();
        // 上一个数据
        Integer lastValue = -1;
        // 开始位置
        Integer startValue = 0;
        // Trace for [3,4,5,8]: 3 starts a run, 4 and 5 rewrite key 3 to "3~4" then "3~5", 8 breaks
        // the run and starts key 8, giving ["3~5","8"].
        for (Integer param : params) {
            // lastValue >= 0的时候这个参数为非首个元素
            if (lastValue >= 0) {
                // 判断这个元素上一个元素是否为连续数字
                if (param - lastValue == 1) {
                    // 替换该元素的拼接格式
                    map.put(startValue, startValue + "~" + param);
                } else {
                    map.put(param, param + "");
                    // 进来说明上一个参数不满足连续条件，所以得到这个参数
                    startValue = param;
                }
            } else {
                map.put(param, param + "");
                // 进来说明为集合首位元素
                startValue = param;
            }
            // 最后的都会变为上一个参数
            lastValue = param;
        }
        Collection<String> collections = map.values();
        return new ArrayList<>(collections);
    }

    /**
     *  把所有连续数字调整为[[x, y, ... ,z], ...]形式
     */
    public static List<List<Integer>> getSerialNumList(List<Integer> list) {
        // Groups a sorted list into runs of consecutive numbers, for example [1,2,3,7,8] gives
        // [[1,2,3],[7,8]]; an empty input returns one empty group.
        List<List<Integer>> resultList = new ArrayList<>();
        List<Integer> arrList = new ArrayList<>();
        resultList.add(arrList);
        // A single element is handled apart because the loop below always reads the element after
        // the current one.
        if (list.size() == 1) {
            resultList.get(resultList.size() - 1).add(list.get(0));
            return resultList;
        }
        for (int i = 0; i < list.size(); i++) {
            // Reading index i + 1 stays in bounds because the loop breaks once i + 1 reaches the
            // last index.
            Integer nextNum = list.get(i + 1);
            Integer nowNum = list.get(i);
            // At a gap the current number closes the running group and a new empty group is
            // appended to collect what follows.
            if (nextNum - nowNum != 1) {
                resultList.get(resultList.size() - 1).add(nowNum);
                arrList = new ArrayList<>();
                resultList.add(arrList);
            } else {
                arrList.add(nowNum);
            }
            // On the last pair the final number is appended to whatever group is open, then the
            // loop ends.
            if (i + 1 == list.size() - 1) {
                arrList.add(nextNum);
                break;
            }
        }
        return resultList;
    }

    /**
     * @apiDescription dataimport
     * @apiGroup I_CustomImport
     *
     * @apiParam (业务参数) {String} formId 表单id
     *
     * @apiParam (业务参数) {String} appId 应用id
     *
     * @apiParam (业务参数) {String} sheetName sheet名称
     *
     * @apiParam (业务参数) {String} fileUrl 文件地址
     */
    private RestApiServiceData<RestApiCustomImportResult> importData(RestApiSaveParam param) {
        // 开始时间
        long start = System.currentTimeMillis();
        Map<String, Object> importParam = param.getDataList().get(0);
        // 得到表单id
        String formId = importParam.get(FORMID).toString();
        // 得到应用id
        String appId = importParam.get("appId").toString();

        String url = importParam.get(FILEURL).toString();
        String sheetName = importParam.get(SHEETNAME).toString();
        //是否插入默认选项
        boolean insertDefaultSelectItem = Boolean.parseBoolean((String)importParam.get("insertDefaultSelectItem"));
        int row = Integer.parseInt(importParam.get("row") + "");
        int col = Integer.parseInt(importParam.get("col") + "");
        RestApiResponse<RestApiCustomImportResult> response = new RestApiResponse<>();
        RestApiCustomImportResult restApiCustomImportResult = new RestApiCustomImportResult();
        // 读取待导入的数据
        Map<String, List<ExcelRowMappingInformation>> importData = createPreviewData(url, sheetName, row, col, 1000, 1);
        // total is the number of rows read, and is compared below with the count of saved primary
        // keys.
        int total = importData.get(EXCEL_ROW).size();
        // The finally block runs on every exit, including the early record-limit return, so the
        // auto-add field set and this file's caches are cleared each time.
        try {
            // 判断表单单据条数是否超限
            String sErrorOverRecordMax = NcEntityTypeUtil.checkRecordCount(formId, total);
            if (StringUtils.isNotBlank(sErrorOverRecordMax)) {
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), sErrorOverRecordMax, response, System.currentTimeMillis() - start);
            }
            // 启用表单
            new NoCodeDesignerData().enableFormAsync(appId, formId);
            OperationResult operationResult = CustomImportHelper.saveData(importData, formId, appId);
            // 得到成功保存的id
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // succeed counts saved primary keys; any shortfall against total is reported as failed
            // records.
            int succeed = successPkIds.size();
            // 动态添加选项字段配置里的新选项
            rebuildSelectItemFieldConfig(formId, successPkIds, insertDefaultSelectItem);
            String msg;
            if (succeed == total) {
                msg = String.format("成功导入%d条记录", succeed);
                restApiCustomImportResult.setSuccess(true);
            } else {
                msg = String.format("成功导入%d条记录，\n存在%d条错误记录导入失败", succeed, total - succeed);
                // 构建错误信息
                String errReportUrl = CustomImportHelper.buildErrorReport(importData, operationResult, sheetName, formId);
                restApiCustomImportResult.setErrorReportUrl(errReportUrl);
                restApiCustomImportResult.setSuccess(false);
            }
            restApiCustomImportResult.setMessage(msg);
            response.setData(restApiCustomImportResult);
        } finally {
            // 移除变更字段
            AUTO_ADD_OPTION_FIELDS.remove();
            // 清理缓存
            CustomImportHelper.clearCache(formId, url, sheetName, row, col);
        }
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private void rebuildSelectItemFieldConfig(String formId, List<Object> successPkIds, boolean insertDefaultSelectItem) {
        // Both form and entity metadata are read because the writer below saves them together.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        // Keeps only select-item fields whose keys are in this thread's auto-add set.
        List<String> selectItemFields =
            entityMetadata.getItems().stream().filter(e -> e instanceof NoCodeSelectItemField).map(AbstractElement::getKey)
                .filter(e -> getAutoAddOptionFields().contains(e)).collect(Collectors.toList());
        // With no such field the method returns before any query or metadata write.
        if (CollectionUtils.isEmpty(selectItemFields)) {
            return;
        }
        String selectProperties = String.join(",", selectItemFields);
        Map<String, Set<String>> field2DbValues = new HashMap<>(selectItemFields.size());
        // 获取新增数据里多选字段实际选项
        if (CollectionUtils.isNotEmpty(successPkIds)) {
            QFilter idsFilter = new QFilter("id", "in", successPkIds);
            // Reads only the chosen select fields of the rows just saved; try-with-resources
            // closes the DataSet.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("rebuildSelectItemFieldConfig", formId, selectProperties,
                    idsFilter.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    for (String selectItemField : selectItemFields) {
                        String value = row.getString(selectItemField);
                        if (StringUtils.isNotEmpty(value)) {
                            Set<String> values = field2DbValues.getOrDefault(selectItemField, new HashSet<>(32));
                            // Stored multi-choice values are comma-separated, so "A,B" adds both A
                            // and B to the field's set.
                            String[] splitValues = value.split(",");
                            values.addAll(Arrays.asList(splitValues));
                            // The put is needed because getOrDefault hands back a new set without
                            // storing it in the map.
                            field2DbValues.put(selectItemField, values);
                        }
                    }
                }
            }
        }
        // 获取字段已设置的选项
        entityMetadata.getItems().stream().filter(e -> e instanceof NoCodeSelectItemField).map(NoCodeSelectItemField.class::cast).forEach(e -> {
            List<String> existValues =
                e.getCustomContent().getOps().stream().map(SelectItem::getValue).collect(Collectors.toList());
            // 排除掉已存在的选项值
            String fieldKey = e.getKey();
            Set<String> dbValues = field2DbValues.getOrDefault(fieldKey, new HashSet<>(2));
            // What is left after this removal are values found in saved rows but not yet
            // configured as options.
            dbValues.removeIf(existValues::contains);
            // 数据库中存在未配置的选项值，追加为新选项
            if (CollectionUtils.isNotEmpty(dbValues)) {
                // New values are appended after the existing options, keeping the current ones in
                // place.
                e.getCustomContent().getOps().addAll(getCustomSelectContentByValues(dbValues));
            } else if (CollectionUtils.isEmpty(existValues) && insertDefaultSelectItem) {
                // 都没有选项时设置默认选项
                e.setCustomContent(getDefaultCustomSelectContent());
            }
        });
        // Saves both metadata objects, including options changed in the loop above, in one writer
        // call.
        MetadataWriter writer = new MetadataWriter("NoCodeModel");
        writer.save(false, formMetadata, entityMetadata);
    }

    private List<SelectItem> getCustomSelectContentByValues(Set<String> values) {
        // Colors come from a random list, so the color a value receives can differ between calls.
        List<String> randomDarkColorList = ColorUtils.getRandomDarkColorList();
        int darkColorListLength = ColorUtils.getDarkColorListLength();
        List<String> valueList = Lists.newArrayList(values);
        List<SelectItem> ops = new ArrayList<>(valueList.size());
        // Set iteration order decides the option order; with a color list length of 10 the
        // eleventh value (i = 10) reuses color 0.
        for (int i = 0; i < valueList.size(); i++) {
            // 取模防止数组越界
            int colorIndex = i % darkColorListLength;
            String color = randomDarkColorList.get(colorIndex);
            String value = valueList.get(i);
            SelectItem selectItem = new SelectItem();
            selectItem.setLabel(new LocaleString(value));
            selectItem.setValue(value);
            selectItem.setBgc(color);
            ops.add(selectItem);
        }
        return ops;
    }

    /**
     * Builds three fixed options colored with the first three entries of a random dark color list,
     * which must hold at least three colors.
     */
    public CustomSelectContent getDefaultCustomSelectContent() {
        List<String> randomDarkColorList = ColorUtils.getRandomDarkColorList();
        SelectItem selectItem1 = new SelectItem();
        selectItem1.setLabel(new LocaleString("选项一"));
        selectItem1.setValue("选项一");
        selectItem1.setBgc(randomDarkColorList.get(0));
        SelectItem selectItem2 = new SelectItem();
        selectItem2.setLabel(new LocaleString("选项二"));
        selectItem2.setValue("选项二");
        selectItem2.setBgc(randomDarkColorList.get(1));
        SelectItem selectItem3 = new SelectItem();
        selectItem3.setLabel(new LocaleString("选项三"));
        selectItem3.setValue("选项三");
        selectItem3.setBgc(randomDarkColorList.get(2));

        CustomSelectContent customSelectContent = new CustomSelectContent();
        // Switches background colors on so the colors given to the options are used.
        customSelectContent.setBgcSwitch(Boolean.TRUE);
        customSelectContent.setOps(Lists.newArrayList(selectItem1, selectItem2, selectItem3));
        return customSelectContent;
    }

    /**
     * @apiDescription clear
     * @apiGroup I_CustomImport
     *
     * @apiParam (业务参数) {String} fileUrl 文件地址
     *
     * @apiParam (业务参数) {String} sheetName sheet名称
     *
     * @apiParam (业务参数) {String} formId 表单id
     */
    private RestApiServiceData clear(RestApiSaveParam param) {
        Map<String, Object> importParam = param.getDataList().get(0);
        String url = importParam.get(FILEURL).toString();
        String sheetName = importParam.get(SHEETNAME).toString();
        String formId = importParam.get(FORMID).toString();
        // 清除临时文件及当前上传数据的缓存
        String tempFilePath = (String)cache.get(TEMP_LOCAL_DIR + url);
        if (StringUtils.isNotBlank(tempFilePath)) {
            File tempFile = FileUtils.getFile(tempFilePath);
            if (tempFile != null && tempFile.exists()) {
                // The result of delete is ignored, and the cache entry is removed below whether or
                // not the file was deleted.
                tempFile.delete();
            }
        }
        cache.remove(TEMP_LOCAL_DIR + url);
        // Only two preview keys are removed, those for zero-based row 0 and row 3 at column 0,
        // that is 1-based start row 1 or 4 at column 1.
        cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + 0 + "_col_" + 0);
        cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + 3 + "_col_" + 0);
        cache.remove(url + FORM_CONFIG + formId);
        return null;
    }

    /**
     * Static and per thread, so every service instance on a thread shares one set, which
     * importData removes in its finally block so a pooled thread starts the next import with an
     * empty set.
     */
    private static final ThreadLocal<Set<String>> AUTO_ADD_OPTION_FIELDS = ThreadLocal.withInitial(HashSet::new);

    /**
     * 获取自动添加选项值的字段
     * @return 当前线程记录的字段标识集合
     */
    public static Set<String> getAutoAddOptionFields() {
        // Returns the live set for this thread, not a copy, so callers can add field keys that
        // rebuildSelectItemFieldConfig will later read.
        return AUTO_ADD_OPTION_FIELDS.get();
    }
}
