/*
 * Manages each user's list views of a form, kept as a view row in bos_nocode_list_schema plus a
 * link row in bos_nocode_userschema that holds that user's active flag and display index for the
 * view. Reading or activating views first creates a default view "全部" when the user has no link
 * row for the form, so callers always see at least one view. Adding, copying and the default view
 * all go through add0, which saves the view and its link row in one new transaction. Updates apply
 * only the keys present, save, then write stat cards and evict the cached view config, while reads
 * warm that cache on a shared thread pool.
 */
package kd.bos.nocode.restapi.service.sys.service.impl;

import com.cronutils.utils.StringUtils;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheHelper;
import kd.bos.nocode.cache.NoCodeCacheService;
import kd.bos.nocode.enums.ListSchemaHiddenEnum;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

import org.jetbrains.annotations.NotNull;

public class ListSchemaServiceImpl implements ListSchemaService {
    /**
     * Keys below double as request map keys and entity property names, so renaming one changes
     * both the API contract and the stored field it reads or writes.
     */
    public static final String ORDER_INFO = "orderInfo";
    private static final Log LOG = LogFactory.getLog(ListSchemaServiceImpl.class);
    public static final int LOCK_TIMEOUT_MILLIS = 3000;
    /**
     * Name given to the view created automatically for a user who has none for a form.
     */
    public static final String DEFAULT_SCHEMA_NAME = "全部";
    /**
     * Creator written on the auto-created default view, where views made through add and copy
     * record the current user instead.
     */
    public static final long DEFAULT_CREATOR = 0L;

    public static final String USER_ID = "userId";
    public static final String FORM_ID = "formId";
    public static final String SCHEMA_ID = "schemaId";
    public static final String ACTIVE = "active";
    public static final String INDEX = "index";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CREATER = "creater";
    public static final String HIDDEN = "hidden";
    public static final String COPY_SCHEMA_ID = "copySchemaId";
    public static final String PAGE_SIZE = "pageSize";
    public static final String LIST_ITEMS = "listItems";
    public static final String FILTER_ROWS = "filterRows";
    public static final String STAT_CARDS = "statCards";
    public static final String DATA_NOT_EXIST_MESSAGE = "您要操作的数据在系统中不存在，可能已经被删除";
    /**
     * Comma-joined property list "schemaId,active,index" used when loading link rows, so only
     * those fields are fetched.
     */
    public static final String SCHEMA_ID_ACTIVE_INDEX = SCHEMA_ID + "," + ACTIVE + "," + INDEX;
    /**
     * Shared pool for fire-and-forget cache warming; tasks submitted here are never awaited by the
     * methods of this class.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("NoCode-ListSchemaService-Thread", 3, 6);

    @Override
    public List<Map<String, Object>> get(long userId, String formId) {
        // Rejects an unknown form before any default view could be created for it.
        if (!FormMetadataUtils.existByFormId(formId)) {
            throw new RestApiException("表单不存在");
        }
        QFilter userIdFilter = new QFilter(USER_ID, "=", userId);
        QFilter formIdFilter = new QFilter(FORM_ID, "=", formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // 默认创建一个视图
        createDefaultSchemaIfNotExist(userId, formId);
        // Loaded after default creation, so a first-time user gets the new link row back.
        // Collectors.toMap on the next statement throws IllegalStateException if two link rows
        // share a schemaId.
        DynamicObject[] userSchemaMiddle = BusinessDataServiceHelper.load(
                "bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        // schemaId - middle bean
        Map<Long, DynamicObject> schemaId2UserSchema = Arrays.stream(userSchemaMiddle)
                .collect(Collectors.toMap(e -> e.getLong(SCHEMA_ID), Function.identity()));
        Set<Long> schemaIds = schemaId2UserSchema.keySet();
        Set<String> selectSet = Sets.newHashSet(NAME, USER_ID, FORM_ID, HIDDEN);
        QFilter schemaIdsFilter = new QFilter(ID, "in", schemaIds);
        // Loaded in creation order; this order decides which row handleActiveStatus activates when
        // none is active, before the index sort below.
        DynamicObject[] schemas = BusinessDataServiceHelper.load(
                "bos_nocode_list_schema",
                "name,userId,formId,hidden",
                new QFilter[]{schemaIdsFilter},
                "createdate");
        // convert to map
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot("bos_nocode_list_schema",
                "$", schemas, selectSet);
        // Copies the per-user active flag and index from the link row onto each view map, since
        // the view table itself holds neither.
        for (Map<String, Object> row : rows) {
            Long schemaId = (Long) row.get(ID);
            row.put(ACTIVE, schemaId2UserSchema.get(schemaId).getBoolean(ACTIVE));
            row.put(INDEX, schemaId2UserSchema.get(schemaId).getInt(INDEX));
        }
        // Runs before sorting, so the fallback active view is the earliest created, not the lowest
        // index.
        handleActiveStatus(rows);
        // List.sort is stable, so views with equal index keep their creation order.
        rows.sort(Comparator.comparingInt(e -> (int) e.get(INDEX)));

        // One config query object is shared by all warming tasks; the rows are returned without
        // waiting for them, and their failures do not reach the caller.
        ListConfigQueryImpl listConfigQuery = new ListConfigQueryImpl();
        rows.stream().map(e -> e.get(ID))
                .forEach(id -> cacheSchemaConfigAsync((long) id, listConfigQuery));
        return rows;
    }

    /**
     * Leaves exactly one active view in the returned maps without touching stored rows. With no
     * active row, the first row is marked active; otherwise the first active one wins, e.g.
     * A:false, B:true, C:true ends as B:true, C:false. The 0L check skips the reset only when the
     * winning row's id is 0.
     */
    private void handleActiveStatus(List<Map<String, Object>> rows) {
        boolean existActive = rows.stream().anyMatch(e -> (boolean) e.get(ACTIVE));
        if (!existActive) {
            rows.stream().findFirst().ifPresent(e -> e.put(ACTIVE, Boolean.TRUE));
        } else {
            Long activeSchemaId = rows.stream().filter(e -> (boolean) e.get(ACTIVE))
                    .findFirst()
                    .map(e -> (Long) e.get(ID))
                    .orElse(0L);
            if (activeSchemaId != 0L) {
                rows.stream().filter(e -> !((Long) e.get(ID)).equals(activeSchemaId))
                        .forEach(e -> e.put(ACTIVE, Boolean.FALSE));
            }
        }
    }

    private void cacheSchemaConfigAsync(long schemaId, ListConfigQueryImpl listConfigQuery) {
        // The task result is discarded; only its side effect of loading the view config by id
        // matters here.
        CompletableFuture.runAsync(() -> listConfigQuery.getListConfigBySchemaId(schemaId, false), es);
    }

    private void createDefaultSchemaIfNotExist(long userId, String formId) {
        // Existence is judged by link rows, not view rows, so a view with no link row for this
        // user does not stop a new default being made.
        if (!exist(userId, formId)) {
            DynamicObject listSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_schema");
            listSchemaObj.set(FORM_ID, formId);
            listSchemaObj.set(NAME, DEFAULT_SCHEMA_NAME);
            listSchemaObj.set(HIDDEN, ListSchemaHiddenEnum.NONE.toString());
            listSchemaObj.set(PAGE_SIZE, 20);
            listSchemaObj.set(CREATER, DEFAULT_CREATOR);
            listSchemaObj.set(USER_ID, userId);
            // The default view is saved active, unlike views from add and copy.
            add0(listSchemaObj, Boolean.TRUE);
        }
    }

    @Override
    public DynamicObject add(Map<String, Object> dataItem) {
        String formId = (String) dataItem.get(FORM_ID);
        String name = (String) dataItem.get(NAME);
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject listSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_nocode_list_schema");
        listSchemaObj.set(FORM_ID, formId);
        listSchemaObj.set(NAME, name);
        listSchemaObj.set(HIDDEN, ListSchemaHiddenEnum.NONE.toString());
        listSchemaObj.set(PAGE_SIZE, 20);
        listSchemaObj.set(CREATER, userId);
        listSchemaObj.set(USER_ID, userId);
        return add0(listSchemaObj, Boolean.FALSE);

    }

    /**
     * requiresNew gives the two saves their own transaction, so the view and its link row commit
     * or roll back together whatever the caller's transaction does.
     */
    private DynamicObject add0(DynamicObject listSchemaObj, boolean active) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{listSchemaObj});
                long userId = listSchemaObj.getLong(USER_ID);
                String formId = listSchemaObj.getString(FORM_ID);
                DynamicObject userSchemaMiddle = BusinessDataServiceHelper.newDynamicObject(
                        "bos_nocode_userschema");
                userSchemaMiddle.set(USER_ID, userId);
                userSchemaMiddle.set(FORM_ID, listSchemaObj.get(FORM_ID));
                // The primary key is read after the first save, which is what fills it in.
                userSchemaMiddle.set(SCHEMA_ID, listSchemaObj.getPkValue());
                userSchemaMiddle.set(ACTIVE, active);
                // New views go to the end of the user's order; the first view gets index 0 because
                // getMaxIndex returns -1 when there are no rows.
                userSchemaMiddle.set(INDEX, getMaxIndex(userId, formId) + 1);
                SaveServiceHelper.save(new DynamicObject[]{userSchemaMiddle});
                return listSchemaObj;
            } catch (Exception e) {
                // Marking rollback before rethrowing makes closing the handle discard both saves;
                // the cause is logged and wrapped in a RestApiException with its message.
                h.markRollback();
                LOG.error("保存列表视图失败：{}", e.getMessage(), e);
                throw new RestApiException("保存列表视图失败：%s", e.getMessage());
            }
        }
    }

    /**
     * Reads only the top row ordered by index descending, so indexes 0, 1 and 4 yield 4 and the
     * next view gets 5; gaps left by deletes are not filled.
     */
    private int getMaxIndex(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, "=", userId);
        QFilter formIdFilter = new QFilter(FORM_ID, "=", formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        DynamicObjectCollection query = QueryServiceHelper.query("bos_nocode_userschema",
                INDEX,
                filters,
                "index desc",
                1);
        if (CollectionUtils.isEmpty(query)) {
            return -1;
        }
        return query.get(0).getInt(INDEX);
    }

    @Override
    public Optional<DynamicObject> getSchemaDetails(long schemaId) {
        QFilter schemaIdFilter = new QFilter(ID, "=", schemaId);
        // An empty Optional means no view row has this id.
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema",
                new QFilter[]{schemaIdFilter}));
    }

    @Override
    public DynamicObject update(Map<String, Object> dataItem) {
        String schemaIdStr = (String) dataItem.get(ID);
        long schemaId = Long.parseLong(schemaIdStr);
        QFilter schemaIdFilter = new QFilter(ID, "=", schemaId);
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema",
                new QFilter[]{schemaIdFilter});
        if (Objects.isNull(schemaObj)) {
            throw new RestApiException(DATA_NOT_EXIST_MESSAGE);
        }
        String formId = schemaObj.getString(FORM_ID);
        long userId = RequestContext.get().getCurrUserId();
        if (userId != schemaObj.getLong(USER_ID)) {
            throw new RestApiException("没有权限修改此视图");
        }
        if (dataItem.containsKey(NAME)) {
            schemaObj.set(NAME, dataItem.get(NAME));
        }
        if (dataItem.containsKey(HIDDEN)) {
            schemaObj.set(HIDDEN, dataItem.get(HIDDEN));
        }
        if (dataItem.containsKey(PAGE_SIZE)) {
            // The value must be an Integer for this cast to succeed.
            int pageSize = (int) dataItem.get(PAGE_SIZE);
            schemaObj.set(PAGE_SIZE, pageSize);
        }
        if (dataItem.containsKey(LIST_ITEMS)) {
            // Structured values are stored as JSON text; getListItems and getFilterRows parse them
            // back into lists of maps.
            String listItems = SerializationUtils.toJsonString(dataItem.get(LIST_ITEMS));
            schemaObj.set(LIST_ITEMS, listItems);
        }
        if (dataItem.containsKey(FILTER_ROWS)) {
            String filterRows = SerializationUtils.toJsonString(dataItem.get(FILTER_ROWS));
            schemaObj.set(FILTER_ROWS, filterRows);
        }
        if (dataItem.containsKey(ORDER_INFO)) {
            String orderInfo = SerializationUtils.toJsonString(dataItem.get(ORDER_INFO));
            schemaObj.set(ORDER_INFO, orderInfo);
        }
        // The active flag lives in link rows, so activate and inactivate save those rows right
        // away, before the view row below is saved.
        if (dataItem.containsKey(ACTIVE)) {
            boolean active = (boolean) dataItem.get(ACTIVE);
            if (active) {
                activate(userId, formId, schemaId);
            } else {
                inactivate(userId, formId, schemaId);
            }
        }
        SaveServiceHelper.update(schemaObj);
        // 统计卡片存于视图，须在保存视图之后写入，否则被视图的旧值覆盖
        if (dataItem.containsKey(STAT_CARDS)) {
            StatCardRepository.create().update(schemaId, (List) dataItem.get(STAT_CARDS));
        }
        // Evicted after all writes so the next config read rebuilds from the saved state.
        clearSchemaConfigCache(userId, formId, schemaId);
        return schemaObj;
    }

    /**
     * Removes only this user's entry for this view from the form's "list/schema" cache, leaving
     * other users and views cached.
     */
    private void clearSchemaConfigCache(long userId, String formId, long schemaId) {
        String listSchemaKey = NoCodeCacheHelper.getCacheKey("list/schema", formId);
        String cacheField = NoCodeCacheHelper.getCacheKey(formId, userId + "", schemaId + "");
        NoCodeCacheService.getInstance().remove(listSchemaKey, cacheField);
    }

    @Override
    public void delete(long schemaId) {
        DynamicObject deleteObj = BusinessDataServiceHelper.loadSingle(schemaId,
                "bos_nocode_list_schema");
        if (Objects.isNull(deleteObj)) {
            throw new RestApiException(DATA_NOT_EXIST_MESSAGE);
        }
        long userId = RequestContext.get().getCurrUserId();
        if (userId != deleteObj.getLong(USER_ID)) {
            throw new RestApiException("没有权限删除此视图");
        }
        String formId = deleteObj.getString(FORM_ID);
        if (count(userId, formId) == 1) {
            throw new RestApiException("至少要存在一个视图");
        }
        // Link rows go first, then the view row, in one new transaction, so a failure in either
        // leaves both in place.
        try (TXHandle h = TX.requiresNew()) {
            try {
                QFilter userSchemaMiddleFilter = new QFilter(SCHEMA_ID, "=", schemaId);
                DeleteServiceHelper.delete("bos_nocode_userschema",
                        userSchemaMiddleFilter.toArray());
                QFilter schemaFilter = new QFilter(ID, "=", schemaId);
                DeleteServiceHelper.delete("bos_nocode_list_schema",
                        schemaFilter.toArray());
            } catch (Exception e) {
                h.markRollback();
                LOG.error("删除列表视图失败：{}", e.getMessage(), e);
                throw new RestApiException("删除列表视图失败：%s", e.getMessage());
            }
        }
    }

    @Override
    public List<Map<String, Object>> getFilterRows(long schemaId) {
        return (List) getSchemaDetails(schemaId)
                .map(schemaObj -> {
                    String filterRows = schemaObj.getString(ListSchemaServiceImpl.FILTER_ROWS);
                    if (StringUtils.isEmpty(filterRows)) {
                        return new ArrayList<Map<String, Object>>(0);
                    }
                    return SerializationUtils.fromJsonStringToList(filterRows, Map.class);
                }).orElseGet(ArrayList::new);
    }

    @Override
    public List<Map<String, Object>> getListItems(long schemaId) {
        return (List) getSchemaDetails(schemaId)
                .map(schemaObj -> {
                    String listItems = schemaObj.getString(ListSchemaServiceImpl.LIST_ITEMS);
                    if (StringUtils.isEmpty(listItems)) {
                        return new ArrayList<Map<String, Object>>(0);
                    }
                    return SerializationUtils.fromJsonStringToList(listItems, Map.class);
                }).orElseGet(ArrayList::new);
    }

    @Override
    public DynamicObject copy(Map<String, Object> dataItem) {
        long userId = RequestContext.get().getCurrUserId();
        String copySchemaIdStr = (String) dataItem.get(COPY_SCHEMA_ID);
        Long copySchemaId = Long.parseLong(copySchemaIdStr);
        QFilter schemaIdFilter = new QFilter(ID, "=", copySchemaId);
        DynamicObject schemaObj = BusinessDataServiceHelper.loadSingle("bos_nocode_list_schema",
                new QFilter[]{schemaIdFilter});
        if (Objects.isNull(schemaObj)) {
            throw new RestApiException(DATA_NOT_EXIST_MESSAGE);
        }
        DynamicObject targetSchemaObj = BusinessDataServiceHelper.newDynamicObject(
                "bos_nocode_list_schema");
        targetSchemaObj.set(FORM_ID, schemaObj.get(FORM_ID));
        targetSchemaObj.set(NAME, dataItem.get(NAME));
        targetSchemaObj.set(HIDDEN, schemaObj.get(HIDDEN));
        targetSchemaObj.set(PAGE_SIZE, schemaObj.get(PAGE_SIZE));
        targetSchemaObj.set(LIST_ITEMS, schemaObj.get(LIST_ITEMS));
        targetSchemaObj.set(FILTER_ROWS, schemaObj.get(FILTER_ROWS));
        targetSchemaObj.set(ORDER_INFO, schemaObj.get(ORDER_INFO));
        targetSchemaObj.set(STAT_CARDS, schemaObj.get(STAT_CARDS));
        targetSchemaObj.set(CREATER, userId);
        targetSchemaObj.set(USER_ID, userId);
        return add0(targetSchemaObj, Boolean.FALSE);
    }

    @Override
    public boolean exist(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, "=", userId);
        QFilter formIdFilter = new QFilter(FORM_ID, "=", formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        return ORM.create().exists("bos_nocode_userschema", filters);
    }

    @Override
    public void activate(long userId, String formId,
                         long schemaId) {
        QFilter userIdFilter = new QFilter(USER_ID, "=", userId);
        QFilter formIdFilter = new QFilter(FORM_ID, "=", formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        // 默认创建一个视图
        createDefaultSchemaIfNotExist(userId, formId);
        DynamicObject[] userSchemaMiddle = BusinessDataServiceHelper.load(
                "bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        Arrays.stream(userSchemaMiddle)
                .forEach(e -> e.set(ACTIVE, e.getLong(SCHEMA_ID) == schemaId));
        SaveServiceHelper.update(userSchemaMiddle);
    }

    /**
     * Loads the single link row for this view and clears only its flag; if that leaves none
     * active, get reports the earliest created view as active. Other link rows stay unchanged.
     */
    private void inactivate(long userId, String formId,
                            long schemaId) {
        QFilter userIdFilter = new QFilter(USER_ID, "=", userId);
        QFilter formIdFilter = new QFilter(FORM_ID, "=", formId);
        QFilter schemaIdFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = {userIdFilter, formIdFilter, schemaIdFilter};
        DynamicObject userSchemaMiddle = BusinessDataServiceHelper.loadSingle(
                "bos_nocode_userschema", SCHEMA_ID_ACTIVE_INDEX, filters);
        userSchemaMiddle.set(ACTIVE, Boolean.FALSE);
        SaveServiceHelper.update(userSchemaMiddle);
    }

    @Override
    @NotNull
    public Map<String, Object> getActiveSchema(long userId, String formId) {
        List<Map<String, Object>> allSchemas = get(userId, formId);
        return allSchemas.stream().filter(e -> (boolean) e.get(ACTIVE)).findFirst()
                .orElseThrow(() -> new RestApiException("没有激活的视图"));
    }

    @Override
    public long getActiveSchemaId(long userId, String formId) {
        return (long) getActiveSchema(userId, formId).get(ID);
    }

    @Override
    public int count(long userId, String formId) {
        QFilter userIdFilter = new QFilter(USER_ID, "=", userId);
        QFilter formIdFilter = new QFilter(FORM_ID, "=", formId);
        QFilter[] filters = {userIdFilter, formIdFilter};
        return ORM.create().count(ListSchemaServiceImpl.class.getSimpleName() + ".count",
                "bos_nocode_userschema", filters);
    }
}
