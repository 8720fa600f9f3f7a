/*
 * Serves REST requests on the menu tree of a no-code app. It sends save, query and delete
 * parameters to three nested services, and each one loads the app's metadata from the app number
 * and works on its menu elements. Save sorts incoming rows into inserts and updates, edits the
 * AppMenuElement objects in memory, and saves the whole metadata once if any row succeeded. Query
 * builds a tree of maps from the menus, with top menus under the app id and nested ones under
 * "children", and filters them by form permission. Delete removes a menu and its form-free child
 * groups, saves the metadata, then removes the bound form page, its permissions and its rules.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.constant.WfConsts.WfLockStatusEnum;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.nocode.model.PermResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

/**
 * The router picks a nested service by the runtime type of the parameter; the constants below are
 * the map keys that the three services share.
 */
public class SysMenuServiceImpl {

    private static final Log log = LogFactory.getLog(SysMenuServiceImpl.class);
    /**
     * Keys read from save request rows and written into query result rows; "children" is only ever
     * written, to hold the nested child rows of a query.
     */
    private static final String PROP_ID = "id";
    private static final String PROP_NAME = "name";
    private static final String PROP_FORMID = "formId";
    private static final String PROP_FORMNUMBER = "formNumber";
    private static final String PROP_PARENTID = "parentId";
    private static final String PROP_SEQ = "seq";
    private static final String PROP_CHILDREN = "children";
    private static final String PROP_PARAM_IMAGE = "image";
    /**
     * Keys read from the map returned by AppMetaServiceHelper.save, used to detect a failed
     * metadata save and to report its message.
     */
    private static final String KEY_SUCCESS = "success";
    private static final String MESSAGE = "message";

    /**
     * The instanceof checks run in order: save and delete first pass
     * NoCodeTemplateUtil.templateCheck, while query skips it. Any other parameter type ends in
     * RestApiException. The unchecked cast to R holds only when the caller's R matches the chosen
     * service's result type.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        // 更新菜单
        if(param instanceof RestApiSaveParam) {
            NoCodeTemplateUtil.templateCheck(param);
            MenuServiceSaveImpl menuServiceSave = new MenuServiceSaveImpl();
            return (RestApiServiceData<R>) menuServiceSave.execute((RestApiSaveParam) param);
        }
        //查询菜单
        if(param instanceof RestApiQueryParam) {
            MenuServiceQueryImpl menuServiceQuery = new MenuServiceQueryImpl();
            return (RestApiServiceData<R>) menuServiceQuery.execute((RestApiQueryParam) param);
        }
        //删除
        if(param instanceof RestApiDeleteParam) {
            NoCodeTemplateUtil.templateCheck(param);
            MenuDeleteServiceImpl menuServiceDelete = new MenuDeleteServiceImpl();
            return (RestApiServiceData<R>) menuServiceDelete.execute((RestApiDeleteParam) param);
        }

        throw new RestApiException("请求不支持");
    }

    /**
     * Creates or edits menu entries of one app. Each request row is a map that may carry id, name,
     * formId, formNumber, parentId, seq, enabled and image.
     */
    public static class MenuServiceSaveImpl implements SaveRestApiService {

        /**
         * Manage rights on the app are verified before the metadata is loaded. Inserts run before
         * updates, so when an update row computes a seq under a new parent it already sees menus
         * inserted in the same request. Every row edits the same in-memory AppMetadata, and
         * nothing is saved until all rows have been handled.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
            // 起始时间
            long startTime = System.currentTimeMillis();

            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            NoCodePermHelper.verifyManage(appId);

            // 加载应用元数据
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);


            List<Map<String, Object>> insertList = new ArrayList<>();
            List<Map<String, Object>> updateList = new ArrayList<>();
            classifyByKey(param, insertList, updateList);

            List<RestApiSaveItemData> insertIds = batchInsert(insertList, appMetadata);
            List<RestApiSaveItemData> updateIds = batchUpdate(updateList, appMetadata);

            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(insertIds, updateIds);

            long modelTimeCost = System.currentTimeMillis() - startTime;

            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(apiSaveResult);

            // The metadata is saved when at least one row reports success; rows that failed add no
            // new element to the menu list.
            boolean isDirdy = apiSaveResult.getResult().stream().anyMatch(RestApiSaveItemData::isBillStatus);
            if (isDirdy) {
                Map<String, Object> saveResult = AppMetaServiceHelper.save(appMetadata);
                // An empty result map counts as a successful save; a non-empty map must carry
                // success=true, or its message is returned as a DATA_INVALID failure.
                if (saveResult.size() > 0 && (!Boolean.parseBoolean(saveResult.get(KEY_SUCCESS).toString())))
                    return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                            saveResult.get(MESSAGE).toString(), response, modelTimeCost);
            }

            // Success is reported only when every row succeeded. A mixed batch is therefore saved
            // but answered as a failure with "操作失败"; for example, two good rows and one bad row
            // persist two menus and still return false.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                    "操作失败", response, modelTimeCost);
        }

        /**
         * A row whose id value is absent or null is an insert. Any row that has an id, even a
         * blank one, goes to the update list. The id is cast to String.
         */
        protected void classifyByKey(RestApiSaveParam param, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
            List<Map<String, Object>> dataList = param.getDataList();
            for (Map<String, Object> dataMap : dataList) {
                String id = (String) dataMap.get(PROP_ID);
                if (null == id)
                    insertList.add(dataMap);
                else {
                    dataMap.put(PROP_ID, id);
                    updateList.add(dataMap);
                }
            }
        }

        /**
         * An empty insert list returns an empty result without touching the metadata.
         */
        private List<RestApiSaveItemData> batchInsert(List<Map<String, Object>> insertList,
                                                      AppMetadata appMetadata) {
            if (CollectionUtils.isEmpty(insertList))
                return Collections.emptyList();
            return executeSave(insertList, true, appMetadata);
        }

        /**
         * An empty update list returns an empty result without touching the metadata.
         */
        private List<RestApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList,
                                                      AppMetadata appMetadata) {
            if (CollectionUtils.isEmpty(updateList))
                return Collections.emptyList();
            return executeSave(updateList, false, appMetadata);
        }

        /**
         * Handles rows in order and builds one RestApiSaveItemData for each. An exception inside a
         * row is recorded on that row and the loop goes on. An invalid parentId instead ends the
         * whole batch: the failing row is added and the method returns, so later rows get no
         * result entry. New elements are appended to the app's menu list only after all their
         * fields are set.
         */
        protected List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas,
                                                        boolean isInsert, AppMetadata appMetadata) {
            List<RestApiSaveItemData> results = new ArrayList<>(sourceDatas.size());
            String id = null;

            for (int i = 0, len = sourceDatas.size(); i < len; i++) {
                RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
                Map<String, Object> dataMap = sourceDatas.get(i);
                try {

                    String propName = StringUtil.cleanXSSParam((String) dataMap.get(PROP_NAME));
                    // Long names are cut to 47 characters plus "...", 50 in all. For example, a
                    // 60-character name becomes its first 47 characters and three dots; a name of
                    // exactly 50 characters is kept whole.
                    propName = propName.length() > 50 ? propName.substring(0, 47) + "..." : propName;
                    LocaleString name = new LocaleString(propName);

                    Pair<String, String> idAndNumber = parseFormIdAndNumber(dataMap);
                    String formId = idAndNumber.getKey();
                    String formNumber = idAndNumber.getValue();

                    AppMenuElement appMenuElement = null;
                    // A new menu gets a generated URL-friendly id that also serves as its number.
                    // It is visible unless the row passes enabled=false.
                    if (isInsert) {
                        appMenuElement = new AppMenuElement();
                        id = FormMetaUtil.genIdUrlFriendly();
                        appMenuElement.setId(id);
                        appMenuElement.setVisible(Boolean.TRUE.toString());
                        Boolean enabled = (Boolean) dataMap.get("enabled");
                        if (Objects.nonNull(enabled)) {
                            appMenuElement.setVisible(enabled.toString());
                        }
                        appMenuElement.setNumber(id);
                    } else {
                        // For an update the element is looked up by id in the app's menu map. An
                        // unknown id gives null, the name comparison below then throws, and only
                        // that row fails.
                        id = (String) dataMap.get(PROP_ID);
                        appMenuElement = appMetadata.getMapMenus().get(id);

                    }

                    // When an existing menu is renamed, the bound form is renamed too, but only if
                    // a form with that number exists. The comparison ignores case, so a change in
                    // case alone is not a rename.
                    if (!isInsert && !(propName.equalsIgnoreCase(appMenuElement.getName().getLocaleValue()))) {
                        if (FormMetadataUtils.existByFormNumber(formNumber)) {
                            FormMetadataUtils.setFormName(formId, name);
                        }
                    }

                    appMenuElement.setFormNumber(formNumber);
                    appMenuElement.setFormId(formId);

                    // The parameter is replaced with JSON that holds only the image, or with an
                    // empty string when the row has no image key.
                    appMenuElement.setParameter(getParameter(dataMap));

                    // Caption, name and description all take the same truncated name.
                    appMenuElement.setCaption(name);
                    appMenuElement.setName(name);
                    appMenuElement.setDescription(name);

                    // A null result means the parent is invalid; see parseParentId for the cases.
                    String parentId = parseParentId(dataMap, isInsert, appMetadata);
                    // parentId不合规时，不继续执行
                    if (parentId == null) {
                        apiSaveData.setBillStatus(false);
                        RestApiSaveRowErrorData rowError = new RestApiSaveRowErrorData();
                        HashSet<String> msg = new HashSet<>(1);
                        msg.add("parentId有误:" + dataMap.get(PROP_PARENTID));
                        rowError.setRowMsg(msg);
                        apiSaveData.getErrors().add(rowError);
                        results.add(apiSaveData);
                        return results;
                    }
                    // The seq must be computed before setParentId, because parseSeq compares the
                    // requested parent with the parent still stored on the element to detect a
                    // move.
                    Short seq = parseSeq(dataMap, isInsert, appMetadata);
                    appMenuElement.setSeq(seq);
                    appMenuElement.setParentId(parentId);

                    if (isInsert) {
                        appMetadata.getAppMenus().add(appMenuElement);
                    }

                    apiSaveData.setId(id);
                    apiSaveData.setBillStatus(true);
                } catch (Exception e) {
                    apiSaveData.addError(e);
                    apiSaveData.setBillStatus(false);
                }
                results.add(apiSaveData);
            }
            return results;
        }

        /**
         * Writes {"image": value} whenever the key is present, even if its value is null; without
         * the key it returns an empty string.
         */
        private String getParameter(Map<String, Object> dataMap) {
            if (dataMap.containsKey(PROP_PARAM_IMAGE)) {
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put(PROP_PARAM_IMAGE, dataMap.get(PROP_PARAM_IMAGE));
                return SerializationUtils.toJsonString(paramMap);
            }
            return "";
        }

        /**
         * Resolves the form id and number from whichever one the row supplied. If both are given
         * they are used as they are; if neither is given the pair is empty. With only a number,
         * the form id is looked up by that number. If no form has that number, the value is
         * treated as an id and its number is looked up instead; for example, formNumber "x" with
         * no matching form becomes formId "x" plus the number found for id "x". With only an id
         * the same steps run in reverse.
         */
        private Pair<String, String> parseFormIdAndNumber(Map<String, Object> dataMap) {
            String formId = (String) dataMap.get(PROP_FORMID);
            String formNumber = (String) dataMap.get(PROP_FORMNUMBER);
            if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(formNumber))
                return new Pair<>(formId, formNumber);
            else if (StringUtils.isBlank(formId) && StringUtils.isBlank(formNumber))
                return new Pair<>("", "");
            else if (StringUtils.isBlank(formId)) {
                // id是空 number有值的情况
                formId = FormMetaUtil.getFormIdByNumber(formNumber);
                if (StringUtils.isBlank(formId)) {
                    // 按照id处理
                    formId = formNumber;
                    formNumber = FormMetaUtil.getFormNumberById(formId);
                    return new Pair<>(formId, formNumber);
                } else
                    return new Pair<>(formId, formNumber);
            } else if (StringUtils.isBlank(formNumber)) {
                // id有值 number没有值的情况
                formNumber = FormMetaUtil.getFormNumberById(formId);
                if (StringUtils.isBlank(formNumber)) {
                    formNumber = formId;
                    formId = FormMetaUtil.getFormIdByNumber(formNumber);
                    return new Pair<>(formId, formNumber);
                } else
                    return new Pair<>(formId, formNumber);
            } else {
                return new Pair<>("", "");
            }
        }

        /**
         * Returns null to mark an invalid parent. A blank parent on insert means top level, which
         * is the app metadata id. A blank parent on update keeps the element's current parent, or
         * gives null if the id is unknown. A given parent must equal the bizapp id, ignoring case,
         * or be an existing menu id.
         */
        private String parseParentId(Map<String, Object> dataMap, boolean isInsert, AppMetadata appMetadata) {
            String parentId = (String) dataMap.get(PROP_PARENTID);
            if (StringUtils.isBlank(parentId) && isInsert) {
                return appMetadata.getId();
            } else if (StringUtils.isBlank(parentId) && !isInsert) {
                String id = (String) dataMap.get(PROP_ID);
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
                if (appMenuElement == null) {
                    return null;
                }
                return appMenuElement.getParentId();
            } else {
                AppMenuElement parentAppMenuElement = appMetadata.getMapMenus().get(parentId);
                if (parentId.equalsIgnoreCase(appMetadata.getBizappId())) {
                    return parentId;
                } else if (parentAppMenuElement == null) {
                    return null;
                } else {
                    return parentId;
                }
            }
        }

        /**
         * An explicit seq always wins. It is converted to short through its string form, so a
         * value outside the short range throws and fails the row. Otherwise a new or moved menu
         * takes the highest sibling seq plus one under the target parent, which is the app id when
         * the parent is blank. For example, siblings with seq 1, 2 and 5 give 6, and no siblings
         * give 1. A highest sibling seq of 32767 would give 32768, which also throws.
         */
        private Short parseSeq(Map<String, Object> dataMap, boolean isInsert, AppMetadata appMetadata) {
            Integer seq = (Integer) dataMap.get(PROP_SEQ);
            String parentId = (String) dataMap.get(PROP_PARENTID);
            if (seq != null) {
                return Short.parseShort(seq.toString());
            }
            if (isInsert) {
                if (StringUtils.isBlank(parentId)) {
                    Set<Short> seqs = appMetadata.getAppMenus().stream().filter(m -> appMetadata.getId().equalsIgnoreCase(m.getParentId())).map(AppMenuElement::getSeq).collect(Collectors.toSet());
                    Short maxSeq = seqs.isEmpty() ? (short) 0 : Collections.max(seqs);
                    int iSeq = maxSeq + 1;
                    return Short.parseShort(Integer.toString(iSeq));
                } else {
                    Set<Short> seqs = appMetadata.getAppMenus().stream().filter(m -> parentId.equalsIgnoreCase(m.getParentId())).map(AppMenuElement::getSeq).collect(Collectors.toSet());
                    Short maxSeq = seqs.isEmpty() ? (short) 0 : Collections.max(seqs);
                    int iSeq = maxSeq + 1;
                    return Short.parseShort(Integer.toString(iSeq));
                }
            } else {
                String id = (String) dataMap.get(PROP_ID);
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
                // Only a non-blank parent that differs from the stored one, ignoring case, counts
                // as a move. Otherwise the update keeps its existing seq.
                if (StringUtils.isNotBlank(parentId) && !parentId.equalsIgnoreCase(appMenuElement.getParentId())) {
                    Set<Short> seqs = appMetadata.getAppMenus().stream().filter(m -> parentId.equalsIgnoreCase(m.getParentId())).map(AppMenuElement::getSeq).collect(Collectors.toSet());
                    Short maxSeq = seqs.isEmpty() ? (short) 0 : Collections.max(seqs);
                    int iSeq = maxSeq + 1;
                    return Short.parseShort(Integer.toString(iSeq));
                }
                return appMenuElement.getSeq();
            }
        }
    }

    /**
     * Returns the menu tree of one app as nested row maps. Only menus the current user may use are
     * included, apart from groups and template apps.
     */
    public static class MenuServiceQueryImpl implements QueryRestApiService {

        /**
         * Only a filter on id is honoured; if several filters target id, the last one wins. With
         * an id the source is that single menu, whatever its visibility. Without an id the source
         * is every menu whose visible flag equals "true", ignoring case. Because buildRow starts
         * from menus whose parent is the app id, an id that names a nested menu yields no rows.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            // 默认查询全部可见菜单；只支持根据id过滤
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();

            String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            if (appMetadata == null) {
                throw new RestApiException("应用已不存在");
            }

            List<AppMenuElement> appMenus = new ArrayList<>(10);
            String menuId = null;
            if (filters != null && filters.length > 0) {
                for (QFilter filter : filters) {
                    if (PROP_ID.equalsIgnoreCase(filter.getProperty())) {
                        menuId = (String) filter.getValue();
                    }
                }
            }

            if (StringUtils.isNotBlank(menuId)) {
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(menuId);
                if (appMenuElement != null) {
                    appMenus.add(appMenuElement);
                }
            } else {
                List<AppMenuElement> visibleMenus = appMetadata.getAppMenus().stream()
                        .filter(e -> Boolean.TRUE.toString().equalsIgnoreCase(e.getVisible())).collect(Collectors.toList());
                appMenus.addAll(visibleMenus);
            }

            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();

            long endTime = System.currentTimeMillis();

            List<Map<String, Object>> rows = new ArrayList<>(10);
            buildRow(rows, appMenus, appId, appMetadata, null);
            result.setRows(rows);

            // totalCount counts only top-level rows, because children are nested inside them. Rows
            // are not sliced here; page_no and page_size only feed the last-page flag and are
            // echoed back. For example, 12 rows with page size 10 on page 2 gives 2*10=20 >= 12,
            // so the result is marked as the last page.
            try {
                int totalCount = rows.size();
                result.setTotalCount(totalCount);
                // 结果集数小于请求数，或请求起始数加上请求数大于总数则是最后一页
                result.setLastPage(result.getRows().size() < param.getPage_size() || param.getPage_no() * param.getPage_size() >= totalCount);
            } catch (Exception e) {
                // If counting throws, the last-page flag falls back to comparing the row count
                // with the page size alone.
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.error("查询总数报错", new RestApiException(e));
            }

            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());

            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);

            SysLogServiceHelper.clickApp(appId);

            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Builds the tree depth-first. With a null row it takes menus whose parent is the app id
         * and skips the bas_appstarted form. With a row it adds the children whose parent matches
         * that row's id, ignoring case, to the row's "children" list, which is created with the
         * first child. A menu bound to a form is kept only if the user has view, input, delete or
         * edit permission, except in template apps, where no check runs. Menus without a form are
         * always kept. A denied menu drops its whole subtree.
         */
        private void buildRow(List<Map<String, Object>> rows, List<AppMenuElement> menuElements,
                              String appId, AppMetadata appMetadata, Map<String, Object> row) {
            if (row == null) {
                List<AppMenuElement> topMenus = menuElements.stream().filter(m -> appMetadata.getId()
                        .equalsIgnoreCase(m.getParentId())).collect(Collectors.toList());
                for (AppMenuElement topMenu : topMenus) {

                    if("bas_appstarted".equalsIgnoreCase(topMenu.getFormNumber())) {
                        continue;
                    }

                    String formId = topMenu.getFormId();
                    boolean istemplate = NoCodeTemplateUtil.queryTemplateAppIds().contains(appId);
                    if (StringUtils.isNotEmpty(formId) && !istemplate) {
                        boolean hasPerm = NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, appId, formId)
                                || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.input, appId, formId)
                                || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.delete, appId, formId)
                                || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.edit, appId, formId);
                        // 没有权限
                        if (!hasPerm) {
                            continue;
                        }
                    }

                    Map<String, Object> topRow = new HashMap<>(10);
                    topRow.put(PROP_ID, topMenu.getId());
                    topRow.put(PROP_NAME, topMenu.getName().toString());
                    topRow.put(PROP_FORMID, topMenu.getFormId());
                    topRow.put(PROP_FORMNUMBER, topMenu.getFormNumber());
                    topRow.put(PROP_SEQ, topMenu.getSeq());
                    topRow.put(PROP_PARENTID, topMenu.getParentId());
                    topRow.put(PROP_PARAM_IMAGE, getParameterImage(topMenu));

                    // The subtree is filled before the top row is added, and only top rows ever
                    // enter the rows list.
                    buildRow(rows, menuElements, appId, appMetadata, topRow);
                    rows.add(topRow);
                }
            } else {
                String rowId = (String) row.get(PROP_ID);
                List<AppMenuElement> childMenus = menuElements.stream().filter(m -> rowId.equalsIgnoreCase(m.getParentId())).collect(Collectors.toList());
                for (AppMenuElement childMenu : childMenus) {
                    String formId = childMenu.getFormId();
                    boolean istemplate = NoCodeTemplateUtil.queryTemplateAppIds().contains(appId);
                    if (StringUtils.isNotEmpty(formId) && !istemplate) {
                        boolean hasPerm = NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, appId, formId)
                                || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.input, appId, formId)
                                || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.delete, appId, formId)
                                || NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.edit, appId, formId);
                        // 没有权限
                        if (!hasPerm) {
                            continue;
                        }
                    }
                    Map<String, Object> childRow = new HashMap<>(10);
                    childRow.put(PROP_ID, childMenu.getId());
                    childRow.put(PROP_NAME, childMenu.getName().toString());
                    childRow.put(PROP_FORMID, childMenu.getFormId());
                    childRow.put(PROP_FORMNUMBER, childMenu.getFormNumber());
                    childRow.put(PROP_SEQ, childMenu.getSeq());
                    childRow.put(PROP_PARENTID, childMenu.getParentId());
                    childRow.put(PROP_PARAM_IMAGE, getParameterImage(childMenu));
                    List<Map<String, Object>> childs = (List<Map<String, Object>>) row
                            .computeIfAbsent(PROP_CHILDREN, k -> new ArrayList<>(10));
                    childs.add(childRow);

                    buildRow(rows, menuElements, appId, appMetadata, childRow);
                }
            }
        }

        /**
         * Reads the image back from the JSON parameter that the save service writes, and returns
         * an empty string when there is no image.
         */
        private Object getParameterImage(AppMenuElement menu) {
            String parameter = menu.getParameter();
            Map<String, Object> paramMap = SerializationUtils.fromJsonString(parameter, Map.class);
            Object image = paramMap.get(PROP_PARAM_IMAGE);
            return Objects.isNull(image) ? "" : image;
        }

    }

    /**
     * Deletes one menu, named by the id in the URL query string, together with the data bound to
     * it.
     */
    public static class MenuDeleteServiceImpl implements DeleteRestApiService {

        /**
         * Manage rights are verified after the metadata is loaded. Deletion is then refused while
         * any record of the bound form is workflow-locked. deleteMenu changes only the in-memory
         * metadata. Only when it succeeds are the metadata saved and the form page, applied
         * permissions, auth rows and rules removed inside one transaction. Any exception there
         * marks a rollback and is rethrown as RestApiException.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            long start = System.currentTimeMillis();

            final RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();

            Map<String, String> httpQueryString = param.getRequest().getHttpQueryString();
            if (httpQueryString != null && httpQueryString.containsKey(PROP_ID)) {
                String id = httpQueryString.get(PROP_ID);
                String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
                // 加载应用元数据
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
                AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
                // A missing menu leaves formId null, so checkProcess returns at once and
                // deleteMenu reports "找不到对应菜单".
                String formId = appMenuElement == null ? null : appMenuElement.getFormId();
                NoCodePermHelper.verifyManage(appId);
                // 检查一下是否在审批中
                checkProcess(formId);

                List<RestBaseFilterItemData> resultsData = new ArrayList<>(1);
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                data.setBillStatus(true);
                boolean delSuccess = deleteMenu(appMetadata, appMenuElement, data);
                data.setId(id);
                resultsData.add(data);
                long end = System.currentTimeMillis();
                RestApiDeleteResult result = new RestApiDeleteResult();
                if (delSuccess) {
                    // The save and the cleanup of form data share this transaction, so a failed
                    // page deletion or permission removal rolls back the metadata save too.
                    TXHandle tx = TX.required("SysFormMetaServiceImpl_deletePage");
                    try {
                        Map<String, Object> saveResult = AppMetaServiceHelper.save(appMetadata);
                        if (saveResult.size() > 0 && (!Boolean.parseBoolean(saveResult.get(KEY_SUCCESS).toString())))
                            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                                    saveResult.get(MESSAGE).toString(), response, end - start);
                        // 删除菜单的同时删除掉表单数据
                        if (StringUtils.isNotEmpty(formId) && data.isBillStatus()) {
                            String deleteMsg = SysFormMetaServiceImpl.FormMetaServiceDeleteImpl.deletePage(formId, appId);
                            if (StringUtils.isNotBlank(deleteMsg)) {
                                throw new RestApiException(deleteMsg);
                            }
                            // Permission and rule cleanup runs only once the page is deleted.
                            doDeleteFormCtrlCode(formId);
                            // 删除规则
                            RuleServiceHelper.delRules(new String[]{formId});
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        throw new RestApiException(e.getMessage(), e);
                    } finally {
                        tx.close();
                    }
                }
                // Each request handles one menu, so the counts are either one success or one
                // failure, and the total is fixed at 1.
                result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
                result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());
                result.setTotalCount(1);
                result.setResult(resultsData);
                response.setData(result);
                return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus), response, end - start);
            } else {
                long end = System.currentTimeMillis();
                return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                        "url中无id", response, end - start);
            }
        }

        /**
         * Returns without checking when there is no form or when its entity has no workflow
         * lock-status property. Otherwise it queries the lock status of every record and throws on
         * the first locked one, so a single locked record blocks deleting the menu.
         */
        private void checkProcess(String formId) {
            if (StringUtils.isEmpty(formId)) {
                return;
            }
            if (!NcEntityTypeUtil.existProperty(EntityMetadataCache.getDataEntityType(formId), WfLockStatusEnum.LOCK_STATUS_KEY)) {
                return;
            }
            DynamicObjectCollection query = QueryServiceHelper.query(formId, "id," + WfLockStatusEnum.LOCK_STATUS_KEY, null);
            for (DynamicObject dynamicObject : query) {
                if (Objects.equals(dynamicObject.getString(WfLockStatusEnum.LOCK_STATUS_KEY), WfLockStatusEnum.LOCKED.getCode())) {
                    throw new RestApiException("流程锁定中，不可删除");
                }
            }
        }

        /**
         * Removing the applied permissions must succeed; its errors are joined with commas and
         * thrown, which makes the caller roll back. Deleting the t_nocode_form_auth rows on the
         * sys route is best effort, and a failure there is only logged as a warning.
         */
        private static void doDeleteFormCtrlCode(String formId) {
            PermResult result = NoCodePermissionServiceHelper.deleteAppliedPerm(Maps.of(formId, Collections.emptySet()));
            if (!result.getErrors().isEmpty()) {
                throw new RestApiException(String.join(",", result.getErrors()));
            }
            try {
                String sql = "delete from t_nocode_form_auth where fformid =?";
                Object[] params = new Object[]{formId};
                DB.update(DBRoute.of("sys"), sql, params);
            } catch (Exception e) {
                log.warn("删除表单授权记录失败", e);
            }
        }

        /**
         * Deletes a menu and its descendants depth-first. It refuses as soon as any direct or
         * nested child is bound to a form; the menu passed in may itself have a form, because only
         * its children are checked. Child groups are removed from the menu list as each recursion
         * finishes, so a refusal deep in the tree can leave earlier sibling groups already removed
         * in memory. The caller saves only when true is returned.
         */
        public static boolean deleteMenu(AppMetadata appMetadata, AppMenuElement appMenuElement, RestBaseFilterItemData data) {
            if (appMenuElement == null) {
                data.setBillStatus(false);
                data.getErrors().add("找不到对应菜单");
                return false;
            }
            List<AppMenuElement> childs = appMetadata.getAppMenus().stream().filter(m -> appMenuElement.getId().equalsIgnoreCase(m.getParentId())).collect(Collectors.toList());
            // childs is a snapshot of the direct children. Each pass handles its first entry and
            // then removes it, so the loop ends once every child has been deleted.
            while (childs != null && !childs.isEmpty()) {
                AppMenuElement currAppMenuEle = childs.get(0);
                if (StringUtils.isNotBlank(currAppMenuEle.getFormId())) {
                    data.setBillStatus(false);
                    data.getErrors().add(ResManager.LoadKDString("分组下面存在表单，请移出或删除表单后再删除分组", "SysMenuServiceImpl_1"));
                    return false;
                }
                boolean delSucess = deleteMenu(appMetadata, currAppMenuEle, data);
                if (!delSucess) {
                    return false;
                }
                childs.remove(currAppMenuEle);
            }
            // The menu itself is removed last, after all its children are gone.
            appMetadata.getAppMenus().remove(appMenuElement);
            return true;
        }
    }

}
