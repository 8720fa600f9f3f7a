/*
 * Reads no-code apps for the current user and deletes them. getAppInfoList narrows the app query
 * to the no-code cloud and, unless an id equality filter is given, to non-template apps the user
 * may use. It then loads and flattens the rows and tags each one with collected, template and
 * manage flags. getUsualAppList reuses it, adds last-month usage counts and sorts the result.
 * deleteApp removes app and form metadata in one transaction, then runs role, publish-record,
 * shortcut and workflow cleanup whose failures are only logged.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.statistics.UserBehaviorStatHelper;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.StopWatch;

public class AppServiceHelper {

    private static final Log log = LogFactory.getLog(AppServiceHelper.class);

    private static final String PROP_BIZCLOUD = "bizcloud";
    private static final String PROP_ID = "id";
    private static final String PROP_NUMBER = "number";
    private static final String COLLECT = "collect";
    private static final String PROP_BIZAPPID = "bizappid";
    private static final String PROP_BIZAPP = "bizapp";
    private static final String TEMPLATE = "istemplate";
    private static final String MANAGE = "manage";
    private static final String SHORTCUT_USER = "user";
    private static final String SHORTCUT_BIZAPP = "bizapp";
    private static final String SHORTCUT_BIZPAGE = "bizpage";
    private static final String BOS_DEVPORTAL_SHORTCUT = "bos_devportal_shortcut";
    private static final String USED_COUNT = "usedCount";
    public static final String CREATE_DATE = "createdate";

    private AppServiceHelper() {
    }

    /**
     * Returns one map per app row. filters must be modifiable, because the cloud, number, template
     * and permission conditions are appended to the caller's list in place. A pageIndex of -1
     * loads every match and ignores pageSize; any other value loads that page. When isDyObjResult
     * is true the rows are serialized with the entity type cut down to the selected fields;
     * otherwise they are built through the property handlers.
     */
    public static List<Map<String, Object>> getAppInfoList(List<QFilter> filters, String selectProperties,
        String orderBy, boolean isDyObjResult, int pageIndex, int pageSize) {
        StopWatch stopWatch = new StopWatch(UUID.randomUUID().toString());
        stopWatch.start("invoke RestApiServiceLocalCache.getNoCodeCloudId");
        filters.add(new QFilter(PROP_BIZCLOUD, "=", RestApiServiceLocalCache.getNoCodeCloudId()));
        filters.add(new QFilter(PROP_NUMBER, "!=", "nocode_fromtemplate_app"));
        stopWatch.stop();

        // Only an equality filter on id counts as naming a specific app; an "in" filter on id
        // still gets the template and permission filters added.
        Optional<QFilter> specify = filters.stream()
            .filter(qFilter -> qFilter.getProperty().equals(PROP_ID) && qFilter.getCP().equals("=")).findFirst();
        // 如果入参未包含id，则把无权限应用、模板过滤掉
        if (!specify.isPresent()) {
            stopWatch.start("invoke NoCodeTemplateUtil.queryTemplateAppIds");
            filters.add(new QFilter(PROP_ID, "not in", NoCodeTemplateUtil.queryTemplateAppIds()));
            stopWatch.stop();

            // 过滤权限
            stopWatch.start("invoke NoCodePermissionServiceHelper.getUsableAppIds");
            Set<String> ids = NoCodePermissionServiceHelper.getUsableAppIds(RequestContext.get().getCurrUserId());
            stopWatch.stop();
            // An app missing from the permission service's usable set for the current user is
            // dropped from the result.
            filters.add(new QFilter(PROP_ID, "in", ids));
        }

        // The default field list includes createdate and id, which the sort in getUsualAppList and
        // addExtraField both read from each row.
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = "id,number,name,image,visible,version,description,deploystatus,creater,createdate,modifier,modifydate,"
                    + "alluserapp";
        }
        if (StringUtils.isBlank(orderBy)) {
            orderBy = CREATE_DATE + " desc";
        }
        String[] splitFields = selectProperties.split(",");
        Set<String> selectSet = new HashSet<>(splitFields.length);
        Collections.addAll(selectSet, splitFields);

        QFilter[] filterArray = filters.toArray(new QFilter[0]);

        DynamicObject[] dynamicObjects;
        long startTime = System.currentTimeMillis();
        stopWatch.start("loadData");
        if (pageIndex == -1) {
            dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectProperties, filterArray, orderBy);
        } else {
            dynamicObjects = BusinessDataServiceHelper.load("bos_devportal_bizapp", selectProperties, filterArray,
                    orderBy, pageIndex, pageSize);
        }
        stopWatch.stop();
        long endTime = System.currentTimeMillis();
        log.info("nocode AppServiceQueryImpl execute load data:" + (endTime - startTime));

        List<Map<String, Object>> rows;

        stopWatch.start("formatData");
        if (isDyObjResult) {
            rows = DynamicObjectUtil.serializeToMap(dynamicObjects,
                EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", selectSet));
        } else {
            rows = PropertyHandleUtil.toMapListRoot("bos_devportal_bizapp", "$", dynamicObjects, selectSet);
        }
        stopWatch.stop();

        // A null or empty result becomes an empty list, so addExtraField and callers never see
        // null.
        if (CollectionUtils.isEmpty(rows)) {
            rows = Collections.emptyList();
        }

        stopWatch.start("addExtraField");
        addExtraField(rows);
        stopWatch.stop();
        log.info("getAppInfoList cost: {}", stopWatch.prettyPrint());

        return rows;
    }

    /**
     * Loads every matching app with the default fields and order, through the property handlers;
     * the filters list is still extended in place.
     */
    public static List<Map<String, Object>> getAppInfoList(List<QFilter> filters) {
        return getAppInfoList(filters, StringUtils.EMPTY, StringUtils.EMPTY, false, -1, 0);
    }

    /**
     * Fetches the user's collections, the template ids and the managed app ids once, then sets
     * three booleans per row by comparing String.valueOf of its id, so a numeric id 5 matches the
     * string "5".
     */
    private static void addExtraField(List<Map<String, Object>> rows) {
        long uid = RequestContext.get().getCurrUserId();
        List<String> collectIds = getCollectedAppIdList(uid);
        Set<String> templates = NoCodeTemplateUtil.queryTemplateAppIds();
        Set<String> manage = NoCodePermissionServiceHelper.getManageAppIds(uid);

        for (Map<String, Object> row : rows) {
            row.put(COLLECT, collectIds.contains(String.valueOf(row.get(PROP_ID))));
            row.put(TEMPLATE, templates.contains(String.valueOf(row.get(PROP_ID))));
            row.put(MANAGE, manage.contains(String.valueOf(row.get(PROP_ID))));
        }
    }

    /**
     * 获取用户收藏的应用id列表
     *
     * @param userId 用户ID
     * @return 收藏的应用id列表
     */
    public static List<String> getCollectedAppIdList(long userId) {
        List<String> bizAppIds = new ArrayList<>(10);
        QFilter userFilter = new QFilter(SHORTCUT_USER, "=", userId);
        // Only this user's shortcut rows whose bizpage is a single space are read, and rows with a
        // null bizapp reference are skipped, so the list can be shorter than the rows loaded.
        QFilter bizPageFilter = new QFilter(SHORTCUT_BIZPAGE, "=", " ");
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(BOS_DEVPORTAL_SHORTCUT, SHORTCUT_BIZAPP, userFilter.and(bizPageFilter).toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject collectedApp = dynamicObject.getDynamicObject(SHORTCUT_BIZAPP);
            if (Objects.nonNull(collectedApp)) {
                bizAppIds.add(collectedApp.getString(PROP_ID));
            }
        }
        return bizAppIds;
    }

    /**
     * 返回常用的 应用 列表
     *
     * @param limit 限制返回多少个
     * @return 应用列表
     */
    public static List<Map<String, Object>> getUsualAppList(int limit) {
        // The statistics window starts one calendar month before the current moment.
        LocalDateTime lastMonthDateTime = LocalDateTime.now().minusMonths(1);

        // 默认取上个月的统计
        Map<String, Long> id2Count = UserBehaviorStatHelper.countUsedAppId(lastMonthDateTime);
        // Every app is ranked; a limit keeps the first limit apps of the ranking.
        List<Map<String, Object>> rows = getAppInfoList(new ArrayList<>(0));

        // Counts must be added before sorting because the comparator reads usedCount and collect
        // from every row; collect was already set by getAppInfoList.
        addUsedCount(rows, id2Count);
        sort(rows);
        // A negative limit returns all rows. Otherwise the first limit rows are copied: 12 rows
        // with a limit of 5 give rows 0 to 4 in a new list, and a limit of 0 gives an empty list.
        return limit < 0 || rows.size() <= limit ? rows : new ArrayList<>(rows.subList(0, limit));
    }

    /**
     * 添加使用次数
     *
     * @param rows 应用列表
     * @param id2Count 应用id到使用次数的映射
     */
    private static void addUsedCount(List<Map<String, Object>> rows, Map<String, Long> id2Count) {
        // Apps with no statistics for the month get a count of 0.
        for (Map<String, Object> row : rows) {
            String appId = (String) row.get(PROP_ID);
            Long count = id2Count.getOrDefault(appId, 0L);
            row.put(USED_COUNT, count);
        }
    }

    /**
     * 按 收藏、使用频率、创建时间 倒排序
     *
     * @param rows 应用列表
     */
    private static void sort(List<Map<String, Object>> rows) {
        // Collected rows come first: a collected row scores 1, so e2 minus e1 is negative when
        // only o1 is collected.
        Comparator<Map<String, Object>> byCollected = (o1, o2) -> {
            int e1Collect = ((Boolean) o1.get(COLLECT)) ? 1 : 0;
            int e2Collect = ((Boolean) o2.get(COLLECT)) ? 1 : 0;
            return e2Collect - e1Collect;
        };

        // Higher usage comes first. For an o1 with 9 uses and an o2 with 3, the result is 3 - 9 =
        // -6, which places o1 first.
        Comparator<Map<String, Object>> byRefCount = (o1, o2) -> {
            long e1Count = (long) o1.get(USED_COUNT);
            long e2Count = (long) o2.get(USED_COUNT);
            return (int) (e2Count - e1Count);
        };

        // Newest creation comes first. createdate must be a string that DateTimeUtils.parseDate
        // accepts.
        Comparator<Map<String, Object>> byCreateDate = (o1, o2) -> {
            String createDate1 = (String) o1.get(CREATE_DATE);
            String createDate2 = (String) o2.get(CREATE_DATE);
            return DateTimeUtils.parseDate(createDate2).compareTo(DateTimeUtils.parseDate(createDate1));
        };

        // List.sort 是稳定排序
        rows.sort(byCollected.thenComparing(byRefCount).thenComparing(byCreateDate));
    }

    /**
     * Returns the app name in the current locale from cached metadata, or a fixed not-found text
     * instead of null.
     */
    public static String getAppNameById(String appid) {
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appid, false);
        if (metadata == null) {
            return "应用名不存在";
        }

        return metadata.getName().getLocaleValue();
    }

    public static void deleteApp(String appid) {
        // 删除表单
        QFilter formFilter = new QFilter("bizappid", "=", appid);
        QFilter[] formFilters = new QFilter[] {formFilter};
        // Form ids are read before anything is deleted, since these bos_formmeta rows are gone
        // once the forms are removed.
        DynamicObjectCollection forms = QueryServiceHelper.query("bos_formmeta", "id", formFilters);
        Set<String> formIds = forms.stream().map(f -> f.getString("id")).collect(Collectors.toSet());

        // App and form metadata deletes share one transaction. The app (with its menus) goes
        // first, so the references among its forms hold back none of them, whatever their order;
        // a failed form delete also rolls back the app delete.
        TXHandle handle = TX.required();
        try {
            // 删除应用
            Map<String, Object> res = AppMetaServiceHelper.deleteApp(appid);
            // A missing result key or any value other than success aborts with the whole response
            // as JSON, before any form is touched.
            if (!res.containsKey("result") || !"success".equals(res.get("result"))) {
                throw new RestApiException(SerializationUtils.toJsonString(res));
            }
            for (String formId : formIds) {
                // appid is null here because deleteForm only edits app menus when given an app id,
                // and this app is already being deleted.
                FormServiceHelper.deleteForm(null, formId);
            }
        }catch (Exception e){
            log.error(e);
            handle.markRollback();
            throw e;
        }finally {
            if (handle != null) {
                handle.close();
            }
        }
        // This cleanup runs after the transaction is closed, so the deletion above stands even if
        // cleanup fails. An exception is only logged, and the steps after the failing one are
        // skipped.
        try {
            // 删除角色
            NoCodePermHelper.delAppRoles(appid);
            // 删除应用下表单申请和发布记录
            delPublish(appid, formIds);
            // 删除收藏
            QFilter qFilter = new QFilter("bizapp","=",appid);
            DeleteServiceHelper.delete(BOS_DEVPORTAL_SHORTCUT, new QFilter[]{qFilter});
            // 删除应用下工作流
            delWorkFlow(appid);
        } catch (Exception e) {
            log.error("应用下存在删除失败", e);
        }

    }

    /**
     * This app's own forms map to an empty set, and the forms reported as applied under the app
     * map to a set holding only appid. A form in both ends up with the appid set because it is put
     * second. Errors are logged rather than thrown, and the publish records are deleted either
     * way.
     */
    private static void delPublish(String appid, Set<String> forms) {
        Map<String, Set<String>> appliedAppPerm = NoCodePermissionServiceHelper.getAppliedAppPerm(Collections.singletonList(appid));
        Set<String> forms_other = appliedAppPerm.getOrDefault(appid, Collections.emptySet());
        HashMap<String, Set<String>> map = new HashMap<>();
        forms.forEach(e -> map.put(e, Collections.emptySet()));
        forms_other.forEach(e -> map.put(e, Collections.singleton(appid)));
        PermResult result = NoCodePermissionServiceHelper.deleteAppliedPerm(map);
        if (!result.getErrors().isEmpty()) {
            log.error("删除应用下表单申请信息失败:%s", String.join(",", result.getErrors()));
        }

        //删除发布模块数据
        delFormPubRecordByFormId(forms);
        delFormPubRecordByAppId(appid);
    }

    /**
     * Discards every NoCodeFlow process of the app by id; an app with no processes passes an empty
     * list.
     */
    private static void delWorkFlow(String appid) {
        List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", appid);
        List<Long> models = processModels.stream().map(ProcessModel::getId).collect(Collectors.toList());
        NoCodeWorkflowServiceHelper.discardProcesses(models, true, true);
    }

    /**
     * Removes the publish records in which the app is either the owning app or the applying app.
     */
    private static void delFormPubRecordByAppId(String appid) {
        String sql = "delete from t_nocode_form_auth where fappid =? or fapplyappid =?";
        Object[] params = new Object[]{appid, appid};
        DB.execute(DBRoute.of("sys"), sql, params);
    }

    private static void delFormPubRecordByFormId(Set<String> formIds) {
        // The guard skips the statement when the app had no forms, so no IN clause is built from
        // an empty array.
        if (!formIds.isEmpty()) {
            SqlBuilder sb = new SqlBuilder();
            String sql = "delete from t_nocode_form_auth where fformid ";
            sb.appendIn(sql, formIds.toArray());
            DB.execute(DBRoute.of("sys"), sb);
        }
    }
}
