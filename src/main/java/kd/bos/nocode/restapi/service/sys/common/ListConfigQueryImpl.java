/*
 * Serves the list-configuration query endpoint. Given either a saved list schema id, or an app id
 * plus a form id, it assembles one map describing a form's list page and returns it as the single
 * row of a query result. The map holds columns, filter columns, saved filters, sort order,
 * statistics, stat cards, business buttons and page size. With a schema id, the map is read from a
 * per-form, per-user, per-schema cache entry. On a cache miss it is built by six tasks running in
 * parallel on a shared thread pool; they all write into one concurrent map and are joined before
 * that map is cached. Without a schema id, a default map is built from form metadata alone, and in
 * both cases fields the current user may not view are removed from the column and filter lists as
 * the last step.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeBillNoField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.NoCodeEnvironmentEnum;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.sys.ListStatConfigServiceImpl;
import kd.bos.nocode.restapi.service.sys.SysFilterConfigServiceImpl;
import kd.bos.nocode.restapi.service.sys.repository.ListPageRepository;
import kd.bos.nocode.restapi.service.sys.repository.impl.ListPageRepositoryImpl;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 列表参数、筛选方案、字段
 */
public class ListConfigQueryImpl implements QueryRestApiService {
   private static final Log log = LogFactory.getLog(ListConfigQueryImpl.class);
   private static final String REGEX = "/list_config/query/?";
   private static final String FROM_REF_BILL = "fromrefbill";
   private static final Pattern PATTERN = Pattern.compile(REGEX);
   private static final String BOS_NOCODE_LIST_CONFIG = "bos_nocode_list_config";
   /**
    * Key names shared by the result map, the column entry maps and the schema record fields read
    * through DynamicObject getters below.
    */
   public static final String NUMBER = "number";
   public static final String INDEX = "index";
   /**
    * One schema service instance shared by all requests; it loads schema records and is asked to
    * activate a schema for a user.
    */
   public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();
   public static final String FORM_ID = "formId";
   public static final String APPID = "appid";
   public static final String FORMID = "formid";
   public static final String ORDER_INFO = "orderInfo";
   public static final String PAGE_SIZE = "pageSize";
   public static final String SCHEMA_ID = "schemaId";
   public static final String FORM_NAME = "formName";
   public static final String FILTER_ROWS = "filterRows";
   public static final String LIST_ITEMS = "listItems";
   public static final String APP_ID = "appId";
   public static final String HIDDEN = "hidden";
   public static final String NAME = "name";
   public static final String CONFIGURED_PAGE_SIZE = "configuredPageSize";
   public static final String LIST_ITEM_CONFIG = "listItemConfig";
   public static final String LIST_FILTER_CONFIG = "listFilterConfig";
   public static final String CONFIGURED_FILTER_ITEMS = "configuredFilterItems";
   public static final String FILTERS = "filters";
   public static final String LIST_STAT_INFO = "listStatInfo";
   public static final String ORDER_BY = "orderBy";
   public static final String STAT_CARDS = "statCards";
   private static final String DISPLAY = "display";
   private static final String LOCKED = "locked";
   /**
    * Static pool shared by every instance; all the asynchronous loading steps below run on it
    * instead of the common fork-join pool.
    */
   protected static ExecutorService es = ThreadPools.newCachedExecutorService("NoCode-ListConfigQueryImpl-Thread", 3,
         6);
   /**
    * Per-instance repository for page-size records, read by getConfiguredPageSize.
    */
   private final ListPageRepository listPageRepository = new ListPageRepositoryImpl();

   @Override
   public boolean match(String path) {
      // Uses find() rather than matches(), so the path only has to contain the pattern, and the
      // trailing slash is optional; both "/x/list_config/query" and "/x/list_config/query/" match.
      return PATTERN.matcher(path).find();
   }

   @Override
   public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
      // 判断http请求参数中的schemaId是否为空
      String schemaIdStr = param.getRequest().getHttpQueryString().get(SCHEMA_ID);
      // A non-empty schemaId takes precedence over appid/formid: the schema record supplies the
      // form, and the schema is activated for the current user. A non-numeric value makes
      // Long.parseLong throw NumberFormatException.
      if (StringUtils.isNotEmpty(schemaIdStr)) {
         // 获取schema方案id
         long schemaId = Long.parseLong(schemaIdStr);
         return getListConfigBySchemaId(schemaId, Boolean.TRUE);
      }
      // No schema id: defaults are built from form metadata, and nothing is cached or activated on
      // this path.
      return getListConfigIfNotSchemaId(param);
   }

   @NotNull
   private RestApiServiceData<RestApiQueryResult> getListConfigIfNotSchemaId(RestApiQueryParam param) {
      // The start time is handed through to the response wrapper so the reported duration covers
      // the whole build.
      long startTime = System.currentTimeMillis();
      // 获取应用id
      String appId = param.getRequest().getHttpQueryString().get(APPID);
      if (StringUtil.isEmpty(appId)) {
         throw new RestApiException("appid can not be null");
      }
      // 获取表单id
      String formid = param.getRequest().getHttpQueryString().get(FORMID);
      if (StringUtil.isEmpty(formid)) {
         throw new RestApiException("formid can not be null");
      }
      // 获取列表中的字段信息
      List<Map<String, Object>> listItemConfig = ListConfigUtils.getListItemConfig(formid);
      // The defaults stand in for everything a saved schema would supply: no statistics, saved
      // filters or sort order, and a page size of 20.
      Map<String, Object> resultMap = new HashMap<>(16);
      resultMap.put(LIST_STAT_INFO, new ArrayList<>(0));
      // 获取列表筛选信息
      resultMap.put(LIST_FILTER_CONFIG, ListFilterConfigUtils
            .getFilterColumns(EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formid))));
      resultMap.put(FILTERS, new ArrayList<>(0));
      // Both listItemConfig and listFilterConfig are later trimmed in place by
      // getRestApiServiceData, which removes fields hidden from the user.
      resultMap.put(LIST_ITEM_CONFIG, listItemConfig);
      resultMap.put(CONFIGURED_FILTER_ITEMS, new ArrayList<>(0));
      resultMap.put(FORM_NAME, getFormName(formid));
      resultMap.put(FORM_ID, formid);
      resultMap.put(APP_ID, appId);
      // 构建排序信息
      resultMap.put(ORDER_INFO, new ArrayList<>(0));
      resultMap.put(ORDER_BY, "");
      // 获取每页显示多少行
      resultMap.put(CONFIGURED_PAGE_SIZE, 20);
      return getRestApiServiceData(appId, formid, resultMap, startTime);
   }

   /**
    * Loads a saved schema's list config. The schema record gives the form id, and the cache (or,
    * on a miss, the database build) gives the map. When active is true, the schema is then
    * activated for the current user; execute passes true.
    */
   public RestApiServiceData<RestApiQueryResult> getListConfigBySchemaId(long schemaId, boolean active) {
      long startTime = System.currentTimeMillis();
      // 根据方案id,获取具体的方案信息
      Optional<DynamicObject> schemaDetailsOp = LIST_SCHEMA_SERVICE.getSchemaDetails(schemaId);
      // An unknown schema id fails here, before any cache lookup is made.
      DynamicObject schemaDetails = schemaDetailsOp
            .orElseThrow(() -> new RestApiException("您要操作的数据在系统中不存在，可能已经被删除"));
      // 获取用户id
      long userId = RequestContext.get().getCurrUserId();
      String formId = schemaDetails.getString(FORM_ID);
      // 从缓存中获取相应的方案信息
      Map<String, Object> resultMap = getSchemaConfigFromCache(formId, userId, schemaId);
      // An empty map means a miss; getSchemaConfigFromCache returns one whenever the cached string
      // is blank.
      if (MapUtils.isEmpty(resultMap)) {
         log.info("列表配置未命中缓存，schemaId={}", schemaId);
         resultMap = getSchemaConfigFromDb(schemaId, schemaDetails, formId);
         // 缓存列表配置
         saveSchemaConfigToCache(userId, formId, schemaId, resultMap);
      }
      // 是否需要激活方案
      if (active) {
         // Activation runs on cache hits as well as misses, so every call with active set to true
         // activates the schema.
         LIST_SCHEMA_SERVICE.activate(userId, formId, schemaId);
      }
      // 获取应用id
      String appid = MetadataDao.getAppIdByFormId(formId);
      return getRestApiServiceData(appid, formId, resultMap, startTime);
   }

   /**
    * Removes, in place, every column and filter field the user may not view, then wraps the map as
    * the only row of a query result. Range fields split into a _startdate and an _enddate part are
    * matched on their base name: with "f1" in the hidden set, both "f1_startdate" and "f1_enddate"
    * are dropped.
    */
   private RestApiServiceData<RestApiQueryResult> getRestApiServiceData(String appId, String formId,
         Map<String, Object> resultMap, long startTime) {
      List<Map<String, Object>> resultList = new ArrayList<>(2);
      // Field numbers in this set are removed from both lists below.
      Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(appId, formId);
      List<Map<String, Object>> listItemConfig = (List<Map<String, Object>>) resultMap.get(LIST_ITEM_CONFIG);
      // 需要隐藏列表中字段的参数代表:那些字段不显示
      listItemConfig.removeIf(e -> {
         String field = (String) e.get(NUMBER);
         if (field.endsWith("_startdate")) {
            return hides.contains(field.replace("_startdate", ""));
         } else if (field.endsWith("_enddate")) {
            return hides.contains(field.replace("_enddate", ""));
         }
         return hides.contains(field);
      });
      List<Map<String, Object>> listFilterConfig = (List<Map<String, Object>>) resultMap.get(LIST_FILTER_CONFIG);
      // 需要隐藏列表筛选方案中的字段
      listFilterConfig.removeIf(e -> {
         // Filter entries are keyed by fieldName, whereas column entries above are keyed by
         // number.
         String field = (String) e.get("fieldName");
         if (field.endsWith("_startdate")) {
            return hides.contains(field.replace("_startdate", ""));
         } else if (field.endsWith("_enddate")) {
            return hides.contains(field.replace("_enddate", ""));
         }
         return hides.contains(field);
      });
      // 用于构建返回体,因为查询列表配置只会返回一个对象
      resultList.add(resultMap);
      // 封装返回体
      RestApiQueryResult result = new RestApiQueryResult();
      result.setRows(resultList);
      RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
      response.setData(result);
      // The count is taken from the row list, which holds exactly one map, so it is 1 for every
      // call.
      result.setTotalCount(result.getRows().size());
      return RestApiServiceData.ofTrue(response, startTime, System.currentTimeMillis());
   }

   /**
    * Builds the config map on a cache miss. Basic info is set synchronously first; each remaining
    * part runs as a task on the shared pool and writes its own key. The map is a ConcurrentHashMap
    * because those tasks write to it from different threads. If any task fails, the final join
    * rethrows its exception wrapped in a CompletionException.
    */
   private Map<String, Object> getSchemaConfigFromDb(long schemaId, DynamicObject schemaDetails, String formId) {
      ConcurrentHashMap<String, Object> resultMap = new ConcurrentHashMap<>(16);
      String appId = FormMetaUtil.getAppIdByFormId(formId);
      setBasicInfo(schemaDetails, formId, resultMap, appId);

      // listItems
      String listItems = schemaDetails.getString(LIST_ITEMS);
      CompletableFuture<Void> listItemConfigFuture = setListItemConfig(resultMap, formId, listItems);

      // 列表筛选配置
      CompletableFuture<Void> listFilterConfigFuture = setListFilterConfig(resultMap, formId);

      // 配置筛选方案
      String filterRows = schemaDetails.getString(FILTER_ROWS);
      // Statistics depend on the filter string built from the saved filter rows, so they are
      // chained with thenAccept instead of running as an independent task, and they reflect the
      // cleaned filters.
      CompletableFuture<Void> setConfiguredFilterRowsFuture = setConfiguredFilterRows(resultMap, filterRows, formId)
            .thenAccept(filterStr -> {
               // 统计信息
               ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl listStatConfigServiceQuery = new ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl();
               List<Map<String, Object>> statInfo = listStatConfigServiceQuery.getStatInfo(appId, formId,
                     filterStr, "");
               resultMap.put(LIST_STAT_INFO, statInfo);
            });
      // 构建排序信息
      String orderInfo = schemaDetails.getString(ORDER_INFO);
      CompletableFuture<Void> setOrderInfoFuture = setOrderInfo(resultMap, orderInfo);

      // 查询智能统计卡片
      CompletableFuture<Void> setStatCardsFuture = setStatCards(resultMap, schemaId);
      // 构建业务按钮
      CompletableFuture<Void> setBizButtonsFuture = setBizButtons(resultMap, formId);

      // This join is what guarantees every key is present before the map is returned and cached;
      // without it, the map could be cached half filled.
      CompletableFuture.allOf(listItemConfigFuture, listFilterConfigFuture, setConfiguredFilterRowsFuture,
            setOrderInfoFuture, setStatCardsFuture, setBizButtonsFuture).join();
      return resultMap;
   }

   /**
    * 设置业务按钮
    *
    * @param resultMap
    * @param formId
    * @return
    */
   private CompletableFuture<Void> setBizButtons(Map<String, Object> resultMap, String formId) {
      // The bizButtons key is set only on maps built from the database (and on cached copies of
      // them); the default map built without a schema id has no such key.
      return CompletableFuture.runAsync(() -> {
         List<Map<String, Object>> bizButtons = getBizButtons(formId);
         resultMap.put("bizButtons", bizButtons);
      }, es);
   }

   /**
    * Turns the form's runtime business-button metadata into small maps of key, display name and
    * icon, keeping the metadata order.
    */
   private List<Map<String, Object>> getBizButtons(String formId) {
      List<NoCodeBizButtonAp> bizButtonsRuntimeMeta = FormMetadataUtils.getBizButtonsRuntimeMeta(formId);
      List<Map<String, Object>> buttonVos = new ArrayList<>(bizButtonsRuntimeMeta.size());
      // 遍历获取到的业务按钮集合
      for (NoCodeBizButtonAp bizButton : bizButtonsRuntimeMeta) {
         // 构建按钮集合
         if (bizButton.getOperationType().equalsIgnoreCase("1")) {
            // 操作类型为1的话,代表是界面操作的组件
            Map<String, Object> buttonVo = new HashMap<>(3);
            buttonVo.put("key", bizButton.getKey());
            buttonVo.put("name", bizButton.getName().toString());
            buttonVo.put("icon", bizButton.getIcon());
            buttonVos.add(buttonVo);
         }
      }
      return buttonVos;
   }

   /**
    * 设置基础信息
    *
    * @param schemaDetails
    * @param formId
    * @param resultMap
    * @param appId
    */
   private void setBasicInfo(DynamicObject schemaDetails, String formId, Map<String, Object> resultMap, String appId) {
      // The page size comes straight from the schema record, not from the per-user page repository
      // used by getConfiguredPageSize.
      int pageSize = schemaDetails.getInt(PAGE_SIZE);
      resultMap.put(FORM_NAME, getFormName(formId));
      resultMap.put(FORM_ID, formId);
      resultMap.put(APP_ID, appId);
      resultMap.put(HIDDEN, schemaDetails.getString(HIDDEN));
      resultMap.put(NAME, schemaDetails.getString(NAME));
      resultMap.put(CONFIGURED_PAGE_SIZE, pageSize);
   }

   /**
    * Stores the serialized map under an outer key that groups all entries of one form. The field
    * inside it combines the form, user and schema ids; for example, form F, user 7 and schema 42
    * give a field built from "F", "7" and "42".
    */
   private void saveSchemaConfigToCache(long userId, String formId, long schemaId, Map<String, Object> resultMap) {
      String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
      String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId + "", schemaId + "");
      String content = SerializationUtils.toJsonString(resultMap);
      NoCodeCacheService.getInstance().put(listSchemaKey, cacheField, content);
   }

   /**
    * 从缓存中获取方案信息(如果缓存中有数据,再进行补充填充)
    *
    * @param formId
    * @param userId
    * @param schemaId
    * @return
    */
   private Map<String, Object> getSchemaConfigFromCache(String formId, long userId, long schemaId) {
      // Uses the same key and field construction as saveSchemaConfigToCache; the two must change
      // together or cached entries are never found.
      String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
      String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId + "", schemaId + "");
      String content = NoCodeCacheService.getInstance().get(listSchemaKey, cacheField);
      if (StringUtils.isBlank(content)) {
         return new HashMap<>(0);
      }
      log.info("列表配置命中缓存，schemaId={}", schemaId);
      // After deserialization, the parts that can go stale are refreshed: the form name, the saved
      // filter rows (passed through clearInvalidFilterRows) and the statistics, which are
      // recomputed from the rebuilt filter string. Columns, sort order, stat cards and buttons are
      // served exactly as cached.
      Map<String, Object> resultMap = SerializationUtils.fromJsonString(content, Map.class);
      // 重新设置表单名称
      resultMap.put(FORM_NAME, getFormName(formId));
      // 清理失效的筛选条件并构建过滤条件
      List<Map<String, Object>> configuredFilterItems = (List<Map<String, Object>>) resultMap.get(CONFIGURED_FILTER_ITEMS);
      ListFilterConfigUtils.clearInvalidFilterRows(formId, configuredFilterItems);
      String filterStr = ListFilterConfigUtils.buildFilter(configuredFilterItems, formId);
      // 统计信息
      ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl listStatConfigServiceQuery = new ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl();
      List<Map<String, Object>> statInfo = listStatConfigServiceQuery.getStatInfo((String) resultMap.get(APP_ID), formId,
            filterStr, "");
      resultMap.put(LIST_STAT_INFO, statInfo);
      return resultMap;
   }

   /**
    * 获取每页显示多少行
    *
    * @param appid  应用id
    * @param formid 表单标识
    * @param env    环境
    * @param userid 登录用户id
    * @return 每页多少行
    */
   private int getConfiguredPageSize(String appid, String formid, String env, long userid) {
      // Resolves the page size in three steps: the user's own page record; then, only when env
      // equals the runtime code, the shared record stored under user id 0; otherwise 20. For
      // example, at runtime with no record for user 7 but a user-0 record of 50, the result is 50;
      // the same request in another environment gives 20.
      int configuredPageSize = 20;
      DynamicObject pageObj = listPageRepository.getPageObj(appid, formid, userid);
      if (Objects.nonNull(pageObj)) {
         // 获取每页显示多少行
         configuredPageSize = pageObj.getInt(PAGE_SIZE);
      } else {
         // 如果是运行态，获取默认的
         if (NoCodeEnvironmentEnum.RUNTIME.getCode().equalsIgnoreCase(env)) {
            pageObj = listPageRepository.getPageObj(appid, formid, 0L);
            if (Objects.nonNull(pageObj)) {
               configuredPageSize = pageObj.getInt(PAGE_SIZE);
            }
         }
      }
      return configuredPageSize;
   }

   /**
    * 根据表单标识获取表单名称
    *
    * @param formId 表单标识
    * @return 名称
    */
   private String getFormName(String formId) {
      // The form id is resolved to its real bill entity number before metadata is read, so the
      // name returned is that entity's display name in the current locale.
      MainEntityType dt = EntityMetadataCache.getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
      return dt.getDisplayName().getLocaleValue();
   }

   /**
    * 获取统计信息
    *
    * @param param 请求参数
    * @return 统计信息
    */
   private CompletableFuture<List<Map<String, Object>>> getListStatInfo(RestApiQueryParam param) {
      // Delegates to the list statistics query service with the same request parameters and
      // returns its rows.
      return CompletableFuture.supplyAsync(() -> {
         ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl listStatConfigServiceQuery = new ListStatConfigServiceImpl.ListStatConfigServiceQueryImpl();
         RestApiServiceData<RestApiQueryResult> queryResult = listStatConfigServiceQuery.execute(param);
         return queryResult.getResponse().getData().getRows();
      }, es);
   }

   /**
    * 获取列表筛选方案
    *
    * @param param 请求参数
    * @return 列表筛选方案
    */
   private CompletableFuture<Map<String, Object>> getListFilterConfig(RestApiQueryParam param) {
      // Delegates to the filter config query service and takes the first row of its result, so
      // that service must return at least one row.
      return CompletableFuture.supplyAsync(() -> {
         SysFilterConfigServiceImpl.SysFilterConfigServiceQueryImpl sysFilterConfigServiceQuery = new SysFilterConfigServiceImpl.SysFilterConfigServiceQueryImpl();
         RestApiServiceData<RestApiQueryResult> listFilterServiceData = sysFilterConfigServiceQuery.execute(param);
         List<Map<String, Object>> rows = listFilterServiceData.getResponse().getData().getRows();
         return rows.get(0);
      }, es);
   }

   /**
    * Reorders filter columns to follow the column order. Each column number pulls in every filter
    * whose field name, up to the first dot, equals it; for example, column "cust" pulls in "cust"
    * and "cust.name". Filters matching no column are left out, filters sharing a prefix come out
    * in hash-map order, and duplicate field names make toMap throw IllegalStateException.
    */
   private List<Map<String, Object>> sortListFilterConfig(List<Map<String, Object>> listFilterConfig,
         List<Map<String, Object>> listItemConfig) {
      List<Map<String, Object>> newListFilterConfig = new ArrayList<>(listFilterConfig.size());
      Map<String, Map<String, Object>> fieldNameMap = listFilterConfig.stream()
            .collect(Collectors.toMap(map -> (String) map.get("fieldName"), Function.identity()));

      for (Map<String, Object> listItem : listItemConfig) {
         String number = (String) listItem.get(NUMBER);
         Set<Map.Entry<String, Map<String, Object>>> entries = fieldNameMap.entrySet();
         for (Map.Entry<String, Map<String, Object>> entry : entries) {
            String fieldName = entry.getKey();
            Map<String, Object> value = entry.getValue();
            String firstKey = fieldName.split("\\.")[0];
            if (Objects.equals(firstKey, number)) {
               newListFilterConfig.add(value);
            }
         }
      }
      return newListFilterConfig;
   }

   /**
    * 列表字段配置
    *
    * @param resultMap        返回结果集
    * @param formId           表单标识
    * @param configuredListItem 列表字段
    * @return future
    */
   private CompletableFuture<Void> setListItemConfig(Map<String, Object> resultMap, String formId,
         String configuredListItem) {
      // Merges the user's saved columns with the form's current ones. Saved columns whose field no
      // longer exists are dropped, new form fields are appended, and each entry is replaced by the
      // current form entry, carrying over only the saved display and locked flags. Example: saved
      // [b, x, a] with the form now [a, b, c, billno] becomes [b, a], then [b, a, c, billno], and
      // finally [billno, b, a, c], because an unsaved bill-number field moves to the front.
      return CompletableFuture.runAsync(() -> {
         // 获取表单字段信息
         List<Map<String, Object>> lastListItemConfig = ListConfigUtils.getListItemConfig(formId);
         // 设定为最终版本的列表字段配置
         List<Map<String, Object>> finalListItemConfig;
         // 用户自定义的列表配置
         if (StringUtils.isNotEmpty(configuredListItem)) {
            // 获取列表需要展示的字段信息
            finalListItemConfig = SerializationUtils.fromJsonStringToList(configuredListItem, Map.class);
            // 获取表单最新的列表字段配置的Map <字段标识, 字段集合>
            Map<String, Map<String, Object>> lastNumber2Obj = lastListItemConfig.stream()
                  .collect(Collectors.toMap(e -> (String) e.get(NUMBER), Function.identity()));
            // 从下列字段中需要移除已经删除的字段
            finalListItemConfig.removeIf(e -> !lastNumber2Obj.containsKey((String) e.get(NUMBER)));
            // 将相应的字段标识加入到configuredNumberList中
            List<String> configuredNumberList = finalListItemConfig.stream().map(e -> (String) e.get(NUMBER))
                  .collect(Collectors.toList());
            // 下列字段没有该字段，则向finalListItemConfig中追加
            lastListItemConfig.stream().filter(e -> !configuredNumberList.contains((String) e.get(NUMBER)))
                  .forEach(finalListItemConfig::add);
            // 根据entity内容，更新finalListItemConfig
            finalListItemConfig = finalListItemConfig.stream().map(e -> {
               // The lookup cannot miss, since deleted fields were removed above. For appended
               // fields, e is already the current entry, so copying display and locked leaves them
               // unchanged; for saved fields, the user's flags overwrite the defaults on the
               // current form entry.
               String number = (String) e.get(NUMBER);
               Map<String, Object> newListItem = lastNumber2Obj.get(number);
               newListItem.put(DISPLAY, e.get(DISPLAY));
               newListItem.put(LOCKED, e.get(LOCKED));
               return newListItem;
            }).collect(Collectors.toList());

            // 编号、修改人、修改时间、创建人、创建时间放在特定位置
            List<Map<String, Object>> newListItemConfig = new LinkedList<>();
            // System fields are repositioned only when they were newly appended, that is, absent
            // from the user's saved list; a saved system field stays where the user put it.
            Optional<Map<String, Object>> billNoFieldOp = Optional.empty();
            Optional<Map<String, Object>> creatorFieldOp = Optional.empty();
            Optional<Map<String, Object>> createDateFieldOp = Optional.empty();
            Optional<Map<String, Object>> modifierFieldOp = Optional.empty();
            Optional<Map<String, Object>> modifyDateFieldOp = Optional.empty();
            for (Map<String, Object> listItem : finalListItemConfig) {
               String type = (String) listItem.get("type");
               String number = (String) listItem.get(NUMBER);
               // 表单编号
               if (NoCodeBillNoField.class.getSimpleName().equalsIgnoreCase(type)
                     && !configuredNumberList.contains(number)) {
                  billNoFieldOp = Optional.of(listItem);
               } else if (NoCodeCreatorField.class.getSimpleName().equalsIgnoreCase(type)
                     && !configuredNumberList.contains(number)) {
                  creatorFieldOp = Optional.of(listItem);
               } else if (NoCodeCreateDateField.class.getSimpleName().equalsIgnoreCase(type)
                     && !configuredNumberList.contains(number)) {
                  createDateFieldOp = Optional.of(listItem);
               } else if (NoCodeModifierField.class.getSimpleName().equalsIgnoreCase(type)
                     && !configuredNumberList.contains(number)) {
                  modifierFieldOp = Optional.of(listItem);
               } else if (NoCodeModifyDateField.class.getSimpleName().equalsIgnoreCase(type)
                     && !configuredNumberList.contains(number)) {
                  modifyDateFieldOp = Optional.of(listItem);
               } else {
                  newListItemConfig.add(listItem);
               }
            }
            // The bill number goes first; creator, create date, modifier and modify date follow at
            // the end in that fixed order.
            billNoFieldOp.ifPresent(e -> newListItemConfig.add(0, e));
            creatorFieldOp.ifPresent(newListItemConfig::add);
            createDateFieldOp.ifPresent(newListItemConfig::add);
            modifierFieldOp.ifPresent(newListItemConfig::add);
            modifyDateFieldOp.ifPresent(newListItemConfig::add);
            finalListItemConfig = newListItemConfig;
         } else {
            // 默认的展示信息
            finalListItemConfig = lastListItemConfig;
         }
         // 设置列表字段配置
         resultMap.put(LIST_ITEM_CONFIG, finalListItemConfig);
      }, es);
   }

   /**
    * 列表筛选配置
    *
    * @param resultMap 返回结果集
    * @param formId    表单标识
    * @return future
    */
   private CompletableFuture<Void> setListFilterConfig(Map<String, Object> resultMap, String formId) {
      // Filter columns come from the current entity metadata on every build; they are not read
      // from the schema record.
      return CompletableFuture.runAsync(() -> {
         MainEntityType dataEntityType = EntityMetadataCache
               .getDataEntityType(NcEntityTypeUtil.getRealBillEntityNumber(formId));
         List<Map<String, Object>> filterColumns = ListFilterConfigUtils.getFilterColumns(dataEntityType);
         resultMap.put(LIST_FILTER_CONFIG, filterColumns);
      }, es);
   }

   /**
    * 配置筛选方案
    *
    * @param resultMap  需要填充的返回结果集
    * @param formId     表单标识
    * @param filterRows 筛选条件
    * @return future
    */
   private CompletableFuture<String> setConfiguredFilterRows(Map<String, Object> resultMap, String filterRows,
         String formId) {
      // Returns the filter string built from the cleaned rows so the chained statistics step can
      // use it. A missing or empty saved value yields an empty row list.
      return CompletableFuture.supplyAsync(() -> {
         // 配置的筛选配置
         List<Map<String, Object>> configuredFilterItems;
         if (StringUtils.isNotEmpty(filterRows)) {
            // 用户在是前端配置的筛选方案
            configuredFilterItems = SerializationUtils.fromJsonStringToList(filterRows, Map.class);
         } else {
            configuredFilterItems = new ArrayList<>(0);
         }
         // 清理过期的配置条件
         ListFilterConfigUtils.clearInvalidFilterRows(formId, configuredFilterItems);

         // Stored before the filter is built, so the map holds the same rows the filter string is
         // built from.
         resultMap.put(CONFIGURED_FILTER_ITEMS, configuredFilterItems);
         return ListFilterConfigUtils.buildFilter(configuredFilterItems, formId);
      }, es);
   }

   /**
    * For each filter row whose compareType is "1201", treats the field as a reference-bill
    * property and loads the referenced records by the ids in each value's fieldValue. It then
    * writes each record's main display property into that value's label. Any exception is logged
    * and swallowed, so rows handled before the failure keep their new labels.
    */
   private void updateRefBillMainDisplayProp(String formId, List<Map<String, Object>> configuredFilterItems) {
      try {
         Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(formId).getFields();
         for (Map<String, Object> configuredFilterItem : configuredFilterItems) {
            String fieldName = (String) configuredFilterItem.get("fieldName");
            String compareType = (String) configuredFilterItem.get("compareType");
            if ("1201".equalsIgnoreCase(compareType)) {
               List<Map<String, Object>> value = (List<Map<String, Object>>) configuredFilterItem.get("value");
               INoCodeRefBillProp property = (INoCodeRefBillProp) fields.get(fieldName);
               String billEntityId = property.getBillEntityId();

               List<Long> fieldValueList = value.stream().map(e -> (String) e.get("fieldValue"))
                     .filter(StringUtils::isNotBlank).map(Long::parseLong).collect(Collectors.toList());

               // Loads only the main display property, for all collected ids in a single query
               // rather than one load per value.
               DynamicObject[] ids = BusinessDataServiceHelper.load(billEntityId, property.getMainDisplayProperty(),
                     new QFilter("id", "in", fieldValueList).toArray());
               Map<Long, String> id2MainDisplayProperty = Arrays.stream(ids)
                     .collect(Collectors.toMap(e -> e.getLong("id"),
                           e -> e.get(property.getMainDisplayProperty()).toString()));
               value.forEach(e -> {
                  String fieldValue = (String) e.get("fieldValue");
                  String label = id2MainDisplayProperty.get(Long.parseLong(fieldValue));
                  e.put("label", label);
               });
            }
         }
      } catch (Exception e) {
         log.error("更新关联表单显示名称失败");
      }
   }

   /**
    * 构建排序信息
    *
    * @param resultMap 需要填入结果集
    * @param orderInfo 排序信息
    * @return future
    */
   private CompletableFuture<Void> setOrderInfo(Map<String, Object> resultMap, String orderInfo) {
      // A missing or empty saved sort gives an empty list; ORDER_BY holds the order string that
      // ListConfigUtils builds from that list.
      return CompletableFuture.runAsync(() -> {
         List<Map<String, Object>> orderInfoList;
         if (StringUtils.isNotEmpty(orderInfo)) {
            orderInfoList = SerializationUtils.fromJsonStringToList(orderInfo, Map.class);
         } else {
            orderInfoList = new ArrayList<>(0);
         }
         resultMap.put(ORDER_INFO, orderInfoList);
         resultMap.put(ORDER_BY, ListConfigUtils.buildOrderInfo(orderInfoList));
      }, es);
   }

   private CompletableFuture<Void> setStatCards(Map<String, Object> resultMap, long schemaId) {
      // Stat cards are looked up by schema id rather than form id, so each saved schema carries
      // its own cards.
      return CompletableFuture.runAsync(() -> {
         resultMap.put(STAT_CARDS, StatCardRepository.create().getStatCards(schemaId));
      }, es);
   }
}
