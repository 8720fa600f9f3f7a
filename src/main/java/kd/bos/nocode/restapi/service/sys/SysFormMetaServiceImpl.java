/*
 * Serves REST requests for no-code form metadata in an app: it creates forms (blank, from a
 * template config, or as a copy of an existing form), lists form metadata rows with app and design
 * details, deletes forms, and lists the business buttons of one form that are visible for one
 * record. handle picks a nested service by the parameter's type, and for queries by whether the
 * URL contains the business-button marker; each service is created fresh per request and shares
 * only the outer constants and the static logger. Creating a form saves the designer metadata
 * first, then a bos_devportal_unitrelform row linking app, unit and form, then an optional menu,
 * then copies rules. Deleting a form removes the relation row, then the metadata, then the menu,
 * inside one transaction that is rolled back on the first failure.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.mservice.NoCodeRuleService;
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
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.core.util.DynamicObjectUtil;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.sys.helper.MenuServiceHelper;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.NoCodeBizButtonUtils;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 解决方案-元数据-表单
 **/
public class SysFormMetaServiceImpl {
    /**
     * Static and shared by every nested service; exceptions caught in the create, copy,
     * query-count and delete paths are written here before a user-facing message is built.
     */
    private static final Log log = LogFactory.getLog(SysFormMetaServiceImpl.class);
    protected static final String MODEL_TYPE = "modelType";
    protected static final String NAME = "name";
    /**
     * Used as the name when the request has no data list, or when an entry's name is blank.
     */
    protected static final String DEFAULT_NAME = "【未命名表单】";
    protected static final String NUMBER = "number";
    private static final String ID = "id";
    /**
     * ID2 and ENTITY_ID are the capitalised keys inside designer metadata maps, while ID is the
     * lower-case key of request maps and the top-level content map; create and copy write the same
     * new number under all three.
     */
    private static final String ID2 = "Id";
    private static final String ENTITY_ID = "EntityId";
    // 数据模型事务名
    private static final String NO_CODE_DESIGNER_DATA_SERVICE = "nocode_DesignerDataService";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String MESSAGE = "message";

    public static final String MENU_INFO = "menuInfo";

    private static final String BOD_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /**
     * Looked for inside exception messages during creation; a match gets a prefix naming the form
     * number so the user can locate the leftover runtime metadata.
     */
    private static final String DUPLICATEENTRY = "Duplicate entry";
    private static final String BIZ_APPID = "bizappid";
    private static final String TEMPLATEID = "templateId";
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    private static final String FORM = "form";
    private static final String FORM_META = "formmeta";
    /**
     * Setting and BackImage are read from the first form item of designer metadata; the lower-case
     * twins are the keys written into query result rows.
     */
    private static final String DESIGN_SETTING = "Setting";
    private static final String DESIGN_SETTING_L = "setting";
    private static final String BACK_IMAGE = "BackImage";
    private static final String BACK_IMAGE_L = "backImage";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    /**
     * Key of the physical table name on the first entity item; creation and copy set it to "t_nc_"
     * followed by the form number, and template loading removes it.
     */
    private static final String TABLE_NAME = "TableName";

    /**
     * Matched as a plain substring of the request URL in handle, so any query URL that contains
     * this text is sent to the business-button query instead of the metadata query.
     */
    public static final String BIZ_BUTTONS = "bizbuttons";

    /**
     * Dispatches on the runtime type of param: save and delete first call
     * NoCodeTemplateUtil.templateCheck, query has two targets. The casts to RestApiServiceData<R>
     * are unchecked, so the caller's R must match the result type of the chosen service.
     */
    public <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        // 表单元数据新增
        if (param instanceof RestApiSaveParam) {
            NoCodeTemplateUtil.templateCheck(param);
            SysFormMetaServiceImpl.FormMetaServiceSaveImpl formMetaServiceSave = new SysFormMetaServiceImpl.FormMetaServiceSaveImpl();
            return (RestApiServiceData<R>) formMetaServiceSave.execute((RestApiSaveParam) param);
        }
        // 表单元数据查询
        if (param instanceof RestApiQueryParam) {
            // The button query reads its app id, form id and record id from URL path segments, so
            // this routing must happen before the generic filter-based query.
            if (param.getRequest().getUrl().contains(BIZ_BUTTONS)) {
                SysFormMetaServiceImpl.FormBizButtonsMetaQueryImpl formBizButtonsQuery = new SysFormMetaServiceImpl.FormBizButtonsMetaQueryImpl();
                return (RestApiServiceData<R>) formBizButtonsQuery.execute((RestApiQueryParam) param);
            }
            SysFormMetaServiceImpl.FormMetaServiceQueryImpl formMetaServiceQuery = new SysFormMetaServiceImpl.FormMetaServiceQueryImpl();
            return (RestApiServiceData<R>) formMetaServiceQuery.execute((RestApiQueryParam) param);
        }
        // 表单元数据删除
        if (param instanceof RestApiDeleteParam) {
            NoCodeTemplateUtil.templateCheck(param);
            SysFormMetaServiceImpl.FormMetaServiceDeleteImpl formMetaServiceDelete = new SysFormMetaServiceImpl.FormMetaServiceDeleteImpl();
            return (RestApiServiceData<R>) formMetaServiceDelete.execute((RestApiDeleteParam) param);
        }
        // Reached only for parameter types other than save, query and delete.
        throw new RestApiException("请求不支持");
    }


    /**
     * 表单元数据新增
     */
    public static class FormMetaServiceSaveImpl implements SaveRestApiService {

        /**
         * These keys name entries of the parameter maps built for create and copy; BIZAPPID has
         * the same text as the outer BIZ_APPID, so both constants address one entry.
         */
        private static final String BIZAPPID = "bizappid";
        private static final String KEY_BIZUNITID = "bizunitid";
        private static final String PARENTID = "parentId";

        /**
         * Resolves the app id from the app number, requires manage permission on it, checks the
         * menu limit, then creates one item per data entry. The reply is success only when every
         * item's billStatus is true; otherwise it is DATA_INVALID, though items that did succeed
         * keep their saved forms and the response still carries every item.
         */
        @Override
        public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam restApiSaveParam) {
            String appId = BizAppServiceHelp.getAppIdByAppNumber(restApiSaveParam.getAppNumber());
            NoCodePermHelper.verifyManage(appId);
            long startTime = System.currentTimeMillis();
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            // A non-blank message means the menu limit check failed; the request stops here with
            // an empty response and nothing is created.
            String sError = FormMetaUtil.checkMenuCount();
            if (StringUtils.isNotBlank(sError)) {
                return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), sError,
                    response, System.currentTimeMillis() - startTime);
            }
            List<RestApiSaveItemData> saveItemDatas = this.getSaveItemDatas(restApiSaveParam, appId);
            RestApiSaveResult apiSaveResult = RestApiSaveResult.of(saveItemDatas);
            // Measured from the start of execute, so it includes the permission and menu checks as
            // well as every create or copy.
            long modelTimeCost = System.currentTimeMillis() - startTime;
            response.setData(apiSaveResult);
            // allMatch over an empty stream is true, so an empty result list would count as
            // success.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(RestApiSaveItemData::isBillStatus);
            if (allMatch) {
                return RestApiServiceData.ofTrue(response, modelTimeCost);
            }
            return RestApiServiceData.ofFalse(RestApiErrorCode.DATA_INVALID.getStatusCode(),
                "操作失败", response, modelTimeCost);
        }

        /**
         * Builds one RestApiSaveItemData per requested form, in request order. With no data list a
         * single blank form named DEFAULT_NAME is created with a generated id, no template and no
         * menu. Otherwise each entry becomes a copy when sourceFormId is non-empty, or a new form;
         * create and copy write their outcome into the item instead of throwing, so one failing
         * entry does not stop the rest.
         */
        private List<RestApiSaveItemData> getSaveItemDatas(RestApiSaveParam restApiSaveParam, String appId) {
            List<RestApiSaveItemData> saveItemDatas = new ArrayList<>(10);
            if (restApiSaveParam.isEmptyOfDataList()) {
                // 这里根据appNumber拿到的是appId
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                Map<String, Object> parameters = new HashMap<>(10);
                String id = FormMetaUtil.genIdUrlFriendly();
                parameters.put(NAME, DEFAULT_NAME);
                parameters.put(ID, id);
                parameters.put(BIZ_APPID, appId);
                this.createModel(parameters, saveItemData);
                saveItemDatas.add(saveItemData);
                return saveItemDatas;
            }

            for (Map<String, Object> dataMap : restApiSaveParam.getDataList()) {
                // Only a non-empty sourceFormId selects the copy path; every other key of dataMap
                // is then ignored except the menu info read inside doCopy.
                String sourceFormId = (String) dataMap.get("sourceFormId");
                RestApiSaveItemData saveItemData = new RestApiSaveItemData();
                // 初始化不为空
                String name = (String) dataMap.get(SysFormMetaServiceImpl.NAME);
                if (StringUtils.isBlank(name)) {
                    name = SysFormMetaServiceImpl.DEFAULT_NAME;
                }
                // id存在为复制表单
                if (StringUtils.isNotEmpty(sourceFormId)) {
                    // The copy path gets the cleaned name without the 50-character cap applied to
                    // new forms below.
                    doCopy(sourceFormId, saveItemData, StringUtil.cleanXSSParam(name), dataMap);
                } else {
                    Map<String, Object> parameters = new HashMap<>(10);
                    // 创建新表单
                    String number = null;
                    // The generated id serves as both id and number of the new form, and it later
                    // becomes the table suffix.
                    number = FormMetaUtil.genIdUrlFriendly();
                    name = StringUtil.cleanXSSParam(name);
                    // Names over 50 characters keep the first 47 plus "...", so the stored name is
                    // exactly 50 long; a 60-character name becomes 47 characters followed by three
                    // dots.
                    parameters.put(NAME, name.length() > 50 ? name.substring(0, 47) + "..." : name);
                    parameters.put(ID, number);
                    parameters.put(BIZ_APPID, appId);
                    // templateId and enabled are copied only when present, while MENU_INFO is
                    // always put and may be null, in which case createModel saves no menu.
                    if (dataMap.containsKey(TEMPLATEID)) {
                        parameters.put(TEMPLATEID, dataMap.get(TEMPLATEID));
                    }
                    if (dataMap.containsKey("enabled")) {
                        parameters.put("enabled", dataMap.get("enabled"));
                    }
                    parameters.put(MENU_INFO, dataMap.get(MENU_INFO));
                    this.createModel(parameters, saveItemData);
                }
                saveItemDatas.add(saveItemData);
            }
            return saveItemDatas;
        }

        /**
         * Copies sourceFormId into a new form in the source form's own app under the designer-data
         * transaction. A blank model is built from the copy parameters, its ids are rewritten to a
         * new number, button references to the old form are redirected, and it is saved. On
         * success the unit relation, optional menu and rules are added and the item records the
         * new id; on a save error or any exception the item is marked failed, and exceptions also
         * roll the transaction back.
         */
        private void doCopy(String sourceFormId, RestApiSaveItemData saveItemData
            , String name, Map<String, Object> dataMap) {
            TXHandle tx = TX.required(NO_CODE_DESIGNER_DATA_SERVICE);
            try {
                String bizAppId = FormMetaUtil.getAppIdByFormId(sourceFormId);
                // 复制到源表单所在应用，校验该应用的管理权限
                NoCodePermHelper.verifyManage(bizAppId);
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
                Map<String, Object> copyFormParameterMap = getCopyFormParameterMap(sourceFormId, name, appMetadata);
                NoCodeDesignerData noCodeDesignerData = new NoCodeDesignerData();
                // 复制保存新版表单
                Map<String, Object> content = noCodeDesignerData.createBlankModel(copyFormParameterMap);
                String number = (String) copyFormParameterMap.get(ID);
                content.put(ID, number);
                Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
                // The new number overwrites the ids in the form and entity metadata, so the saved
                // form, its entity and the top-level content all share one id.
                formMeta.put(ID2, number);
                formMeta.put(ENTITY_ID, number);
                Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
                entityMeta.put(ID2, number);
                // 替换按钮弹出表单id
                replaceRelationInfo(content);

                List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
                // The first entity item is taken as the bill entity; with number "abc" its table
                // becomes "t_nc_abc".
                Map<String, Object> noCodeBillEntity = entityItems.get(0);

                noCodeBillEntity.put(TABLE_NAME, String.format("%s%s", "t_nc_", number));
                content.put("fromTemplate", true);
                Map<String, Object> result = noCodeDesignerData.save(content);
                // Unboxed directly, so a result without a success entry throws here and ends in
                // the generic failure branch below.
                boolean isSuccess = (Boolean) result.get(SUCCESS);
                String targetFormId = (String) content.get(ID);
                String menuId = "";
                if (isSuccess) {
                    // The relation row is saved only after the form save succeeded, in its own
                    // handle that the try-with-resources closes right after the save.
                    try (TXHandle h = TX.required()) {
                        // step 2 表单保存成功再进行菜单保存
                        // 关系保存
                        DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                        dObject.set(BIZAPP, copyFormParameterMap.get(BIZAPPID));
                        dObject.set(BIZUNIT, copyFormParameterMap.get(KEY_BIZUNITID));
                        dObject.set(FORM, targetFormId);
                        SaveServiceHelper.save(new DynamicObject[]{dObject});
                    }
                    // The menu comes from the request entry; when it is null or empty no menu is
                    // saved and menuId stays the empty string reported in the item's extra data.
                    Map<String, Object> menuInfo = (Map<String, Object>) dataMap.get(SysFormMetaServiceImpl.MENU_INFO);
                    if (MapUtils.isNotEmpty(menuInfo)) {
                        menuId = saveMenuInfo(name, targetFormId, appMetadata, menuInfo);
                    }
                    NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
                    // Rules are copied after the form, relation and menu exist, from the source id
                    // to the new id.
                    ruleService.copyRules(sourceFormId, targetFormId);
                    result.put(ID, targetFormId);
                    saveItemData.setId(targetFormId);
                    saveItemData.setNumber(targetFormId);
                    saveItemData.setBillStatus(true);
                    saveItemData.getExtra().put("menuId", menuId);
                } else {
                    saveItemData.setBillStatus(false);
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    // Only the first error of the save result is reported; the list is cast to
                    // ArrayList of ErrorInfo.
                    msgs.add(((ErrorInfo) ((ArrayList) result.get(ERRORS)).get(0)).getError());
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                }
            } catch (Exception exception) {
                log.error(exception);
                tx.markRollback();
                saveItemData.setBillStatus(false);
                String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", "bos-devportal-plugin", new Object[0]);
                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                HashSet<String> msgs = new HashSet<>(1);
                msgs.add(msg);
                restApiSaveRowErrorData.setRowMsg(msgs);
                saveItemData.getErrors().add(restApiSaveRowErrorData);
            } finally {
                // Closing the handle in finally ends the transaction on every path, whether the
                // copy succeeded, the save reported errors or an exception was caught.
                if (tx != null) {
                    tx.close();
                }
            }
        }

        /**
         * Walks the form items of the copied content and, for each NoCodeBizButtonAp, clears
         * TriggerProcess. When OperationType is "2" and InputForm starts with "$", the part before
         * the first dot is replaced by "$" plus the new form id: "$src.field" becomes
         * "$newId.field", and "$src" with no dot becomes "$newId". String.replace substitutes
         * every occurrence of that prefix in the value.
         */
        private void replaceRelationInfo(Map<String, Object> content) {
            Map<String, Object> formmeta = (Map<String, Object>) content.get(FORM_META);
            List<Map<String, Object>> items = (List<Map<String, Object>>) formmeta.get("Items");
            items.forEach(item -> {
                String type = (String) item.get("_Type_");
                if (NoCodeBizButtonAp.class.getSimpleName().equals(type)) {
                    item.put("TriggerProcess", "");
                    String operationType = (String) item.get("OperationType");
                    String inputForm = (String) item.get("InputForm");
                    if (Objects.equals(operationType, "2") && inputForm.startsWith("$")) {
                        int firstDotIndex = inputForm.indexOf(".");
                        if (firstDotIndex == -1) {
                            // 直接配置inputForm
                            item.put("InputForm", "$" + content.get("id"));
                        } else {
                            String formId = inputForm.substring(0, firstDotIndex);
                            inputForm = inputForm.replace(formId, "$" + content.get("id"));
                            item.put("InputForm", inputForm);
                        }
                    }
                }

            });
        }

        /**
         * Builds the parameters for createBlankModel on a copy: the app comes from the source
         * form, the unit is the id of the app's first function packet, and a fresh id is generated
         * for the target. parentId is copied from the source form's stored metadata. doCopy later
         * reads the id, app and unit back from this map for the save and the relation row.
         */
        private Map<String, Object> getCopyFormParameterMap(String sourceFormId, String name, AppMetadata appMetadata) {
            String bizAppId = FormMetaUtil.getAppIdByFormId(sourceFormId);
            AbstractMetadata meta = MetadataDao.readMeta(sourceFormId, MetaCategory.Form);
            // get(0) throws when the app has no function packets, which doCopy turns into its
            // generic failure.
            AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
            String bizUnitId = appFunctionPacketElement.getId();
            String targetFormId = FormMetaUtil.genIdUrlFriendly();
            Map<String, Object> map = new HashMap<>();
            map.put("bizappid", bizAppId);
            map.put(KEY_BIZUNITID, bizUnitId);
            map.put("modelType", "NoCodeModel");
            map.put("id", targetFormId);
            map.put("name", name);
            map.put("srcFormId", sourceFormId);
            map.put("islayout", Boolean.FALSE);
            map.put("entityId", sourceFormId);
            map.put("isCopy", Boolean.TRUE);
            map.put(PARENTID, meta.getParentId());
            return map;
        }


        /**
         * 创建低代码表单
         */
        protected void createModel(Map<String, Object> parameters, RestApiSaveItemData saveItemData) {
            // Creates one new form from parameters inside the designer-data transaction: a
            // template model when templateId resolves, otherwise a blank model; sets the ids and
            // table name from the generated number and saves. After a successful save it writes
            // the unit relation row and the optional menu, then marks the item successful with the
            // form id and number. Rule copying from the template's source form runs only after the
            // transaction has been closed.
            parameters.put("modelType", "NoCodeModel");
            String bizAppId = (String) parameters.get(BIZAPPID);
            String number = (String) parameters.get("id");
            TXHandle tx = TX.required(NO_CODE_DESIGNER_DATA_SERVICE);
            try {
                Map<String, Object> content = null;
                Map<String, Object> saveResult = null;
                NoCodeDesignerData designerData = new NoCodeDesignerData();
                boolean fromTemplate = false;
                // createFromTemplate returns null when the template config is missing, so the null
                // check below falls back to a blank model while fromTemplate stays true.
                if (parameters.get(TEMPLATEID) != null) {
                    content = createFromTemplate(parameters, content, designerData, bizAppId);
                    fromTemplate = true;
                }
                // 内部使用默认模板进行创建
                if (content == null) {
                    content = designerData.createBlankModel(parameters);
                }
                // setp2:保存
                content.put(ID, number);
                Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
                formMeta.put(ID2, number);
                formMeta.put(ENTITY_ID, number);
                Map<String, Object> entityMeta = (Map<String, Object>) content.get(ENTITY_META);
                entityMeta.put(ID2, number);
                List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
                Map<String, Object> noCodeBillEntity = entityItems.get(0);
                noCodeBillEntity.put(TABLE_NAME, String.format("%s%s", "t_nc_", number));
                // The first save flag follows fromTemplate; template content is also flagged with
                // fromTemplate as in the copy path.
                if (fromTemplate) {
                    content.put("fromTemplate", true);
                    saveResult = designerData.save(content, true, false);
                } else {
                    saveResult = designerData.save(content, false, false);
                }

                // Failure is detected only when success is exactly FALSE and errors is present; a
                // result lacking either entry is treated as success and creation continues.
                if (saveResult != null && saveResult.get(SUCCESS) != null && Boolean.FALSE.equals(saveResult.get(SUCCESS)) && saveResult.get(ERRORS) != null) {
                    saveItemData.setBillStatus(false);
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    msgs.add(((ErrorInfo) ((ArrayList) saveResult.get(ERRORS)).get(0)).getError());
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                    return;
                }

                // step 2 表单保存成功再进行菜单保存
                String formId = (String) content.get("id");
                // 关系保存
                AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
                // The form is linked to the first function packet of the app, so get(0) throws for
                // an app without packets and the item fails with that exception's message.
                AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
                String bizUnitId = appFunctionPacketElement.getId();
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                dObject.set(BIZAPP, bizAppId);
                dObject.set(BIZUNIT, bizUnitId);
                dObject.set(FORM, formId);
                SaveServiceHelper.save(new DynamicObject[]{dObject});

                // 菜单保存
                Map<String, Object> menuInfo = (Map<String, Object>) parameters.get(SysFormMetaServiceImpl.MENU_INFO);
                // enabled is moved into the menu only when menu info exists; with enabled present
                // but no menu it is dropped.
                if (parameters.containsKey("enabled") && menuInfo != null) {
                    menuInfo.put("enabled", parameters.get("enabled"));
                }
                String name = (String) parameters.get(NAME);
                // A null or empty menuInfo skips the menu, so the form is created without a menu
                // entry.
                if (MapUtils.isNotEmpty(menuInfo)) {
                    saveMenuInfo(name, formId, appMetadata, menuInfo);
                }

                saveItemData.setId(formId);
                saveItemData.setNumber(number);
                saveItemData.setBillStatus(true);
            } catch (NullPointerException exception) {
                log.error(exception);
                tx.markRollback();
                saveItemData.setBillStatus(false);
                String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", "bos-devportal-plugin", new Object[0]);
                if (msg.contains(DUPLICATEENTRY)) {
                    msg = ResManager.loadKDString("该表单编码【", "PageBuilder_4", "bos-devportal-plugin", new Object[0]) + number
                        + ResManager.loadKDString("】在运行期表中存在垃圾元数据，请先手动清除。详情：", "PageBuilder_5", "bos-devportal-plugin", new Object[0]) + msg;
                }
                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                HashSet<String> msgs = new HashSet<>(1);
                msgs.add(msg);
                restApiSaveRowErrorData.setRowMsg(msgs);
                saveItemData.getErrors().add(restApiSaveRowErrorData);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                saveItemData.setBillStatus(false);
                String msg = e.getMessage();
                if (msg == null) {
                    msg = ResManager.loadKDString("创建失败，请查看日志调用链", "PageBuilder_8", "bos-devportal-plugin", new Object[0]);
                }
                if (msg.contains(DUPLICATEENTRY)) {
                    msg = ResManager.loadKDString("该表单编码【", "PageBuilder_4", "bos-devportal-plugin", new Object[0]) + number
                        + ResManager.loadKDString("】在运行期表中存在垃圾元数据，请先手动清除。详情：", "PageBuilder_5", "bos-devportal-plugin", new Object[0]) + msg;
                }
                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                HashSet<String> msgs = new HashSet<>(1);
                msgs.add(msg);
                restApiSaveRowErrorData.setRowMsg(msgs);
                saveItemData.getErrors().add(restApiSaveRowErrorData);
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }


            // Runs after the transaction handle is closed and only on success; the template config
            // is loaded again here, and a missing config skips rule copying without error.
            if (parameters.get(TEMPLATEID) != null && saveItemData.isBillStatus()) {
                Object templateid = parameters.get(TEMPLATEID);
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
                if (dy != null) {
                    String src = dy.getString("formid");
                    NoCodeRuleService ruleService = (NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService");
                    ruleService.copyRules(src, number);
                }
            }
        }

        /**
         * 保存菜单
         */
        private String saveMenuInfo(String formName, String formId, AppMetadata appMetadata, Map<String, Object> menuInfo) {
            // Fills formId and name into the caller's menuInfo map, saves it as one menu through
            // MenuServiceSaveImpl against the same AppMetadata, then persists the app metadata.
            // Every failure throws RestApiException, which the caller's catch turns into a
            // rollback and a failed item; on success the new menu's id is returned.
            if (MapUtils.isEmpty(menuInfo)) {
                throw new RestApiException("菜单信息不能为空");
            }
            menuInfo.put("formId", formId);
            menuInfo.put(NAME, formName);
            List<Map<String, Object>> sourceList = new ArrayList<>(1);
            sourceList.add(menuInfo);
            RestApiSaveItemData saveMenuItemData = new SysMenuServiceImpl.MenuServiceSaveImpl().executeSave(sourceList, true, appMetadata)
                .get(0);
            if (Objects.isNull(saveMenuItemData)) {
                throw new RestApiException("保存菜单异常");
            }
            if (!saveMenuItemData.isBillStatus()) {
                // The row messages of all error entries are joined with commas into a single
                // exception message.
                String errMsg = saveMenuItemData.getErrors().stream().flatMap(e -> e.getRowMsg().stream()).collect(Collectors.joining(","));
                throw new RestApiException("保存菜单异常: " + errMsg);
            }
            Map<String, Object> saveMenuResult = AppMetaServiceHelper.save(appMetadata);
            // An empty save result counts as success; a non-empty one must hold success true,
            // otherwise its message is thrown.
            if (saveMenuResult.size() > 0 && !Boolean.parseBoolean(saveMenuResult.get(SUCCESS).toString())) {
                throw new RestApiException(saveMenuResult.get(MESSAGE).toString());
            }
            return saveMenuItemData.getId();
        }

        /**
         * Loads the template config by templateId and, when found, builds designer content from
         * the metadata of the config's formid in the request language. The new number becomes the
         * form key, the template flag is cleared, the name is set, the app is switched to
         * bizAppId, and TableName is removed from the first entity and form items so createModel
         * sets its own. When the config is missing the content argument is returned unchanged, and
         * createModel passes null.
         */
        private Map<String, Object> createFromTemplate(Map<String, Object> parameters, Map<String, Object> content
            , NoCodeDesignerData designerData, String bizAppId) {
            Object templateid = parameters.get(TEMPLATEID);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
            if (dy != null) {
                String formid = dy.getString("formid");
                Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formid, RequestContext.get().getLang().toString());
                String number = (String) parameters.get(ID);
                FormMetadata formMeta = designerData.generateTemplateMeta(metadata, number);
                formMeta.getEntityMetadata().getRootEntity().setTemplate(false);
                String key = (String) parameters.get(ID);
                Object objName = parameters.get(NAME);
                LocaleString name = null;
                // A LocaleString is used as is, an OrmLocaleValue is copied locale by locale, and
                // anything else is cast to String and stored under zh_CN only.
                if (objName instanceof LocaleString) {
                    name = (LocaleString) objName;
                } else if (objName instanceof OrmLocaleValue) {
                    Map<String, String> localNameMap = new HashMap<>(16);
                    for (String loId : ((OrmLocaleValue) objName).keySet()) {
                        localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
                    }
                    name = LocaleString.fromMap(localNameMap);
                } else {
                    name = new LocaleString("zh_CN", (String) objName);
                }
                formMeta.setKey(key);
                formMeta.setName(name);
                setUpAppId(bizAppId, formMeta);
                // Design content is built in zh_CN regardless of the request language used to load
                // the template metadata.
                content = formMeta.buildDesignMeta("zh_CN");
                Map<String, Object> em = (Map<String, Object>) content.get(ENTITY_META);
                List<Map<String, Object>> entityItems = (List<Map<String, Object>>) em.get(ITEMS);
                Map<String, Object> noCodeBillEntity = entityItems.get(0);
                noCodeBillEntity.remove(TABLE_NAME);
                Map<String, Object> fm = (Map<String, Object>) content.get(FORM_META);
                List<Map<String, Object>> fromItems = (List<Map<String, Object>>) fm.get(ITEMS);
                Map<String, Object> noCodeBillForm = fromItems.get(0);
                noCodeBillForm.remove(TABLE_NAME);
            } else {
                // A missing template is only logged; the caller then builds a blank model instead.
                log.error("template:" + templateid + "not found");
            }
            return content;
        }

        /**
         * Sets the app id on both the form metadata and its entity metadata when it differs from
         * the template's app id; when they already match neither is touched.
         */
        private static void setUpAppId(String bizAppId, FormMetadata formMeta) {
            if (!bizAppId.equals(formMeta.getBizappId())) {
                formMeta.setBizappId(bizAppId);
                EntityMetadata entityMeta = formMeta.getEntityMetadata();
                entityMeta.setBizappId(bizAppId);
            }
        }

    }

    /**
     * 表单元数据查询
     */
    public static class FormMetaServiceQueryImpl implements QueryRestApiService {

        /**
         * Finds primary keys with the request filters on param.getFormId(), then loads one page of
         * bos_formmeta rows by those ids, enriches each row through fiexup, and computes the total
         * and last-page flag from a count query. Empty filters or an empty key set throw
         * RestApiException.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            // Filters are required, so a request without conditions cannot list every form.
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(
                    ResManager.LoadKDString("查询操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }

            // Integer.MAX_VALUE as the limit fetches all matching keys; paging is applied only to
            // the load below.
            List<Object> pkIds =
                QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除");
            }
            QFilter[] idsFilter = {new QFilter(ID, "in", pkIds)};
            String selectFields = "id,number,name,istemplate,enabled,bizappid";
            // A select list replaces the defaults completely, so ["id","name"] yields "id,name".
            if (param.getSelect() != null && !param.getSelect().isEmpty()) {
                selectFields = String.join(",", param.getSelect());
            }
            String[] splitFields = selectFields.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);

            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            // page_no is one-based in the request and passed minus one, so page 1 loads from index
            // 0.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_formmeta", selectFields,
                idsFilter, null, param.getPage_no() - 1, param.getPage_size());
            long endTime = System.currentTimeMillis();
            List<Map<String, Object>> rows;

            // isDyObjResult picks serialization by the selected sub-entity type; otherwise rows
            // are built by PropertyHandleUtil with "$" as the root path.
            boolean isDyObjResult = param.isDyObjResult();
            if (isDyObjResult) {
                rows = DynamicObjectUtil.serializeToMap(dynamicObjects,
                    EntityMetadataCache.getSubDataEntityType("bos_formmeta", selectSet));
            } else {
                rows =
                    PropertyHandleUtil.toMapListRoot("bos_formmeta", "$", dynamicObjects, selectSet);
            }
            // Guarantees a list for fiexup and for the page-size comparisons below.
            if (rows == null) {
                rows = Collections.emptyList();
            }
            // 补充字段：应用信息
            this.fiexup(rows, param);

            result.setRows(rows);
            try {
                int totalCount;
                // Counted over bos_formmeta with the original filters; the DataSet is closed by
                // try-with-resources.
                try (DataSet dataSet = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "bos_formmeta", "id", filters, null)) {
                    totalCount = dataSet.count("id", true);
                }
                result.setTotalCount(totalCount);
                // Last page when this page is short or the pages so far reach the total: page 2 of
                // size 10 with total 15 gives 20 >= 15, so true.
                result.setLastPage(result.getRows().size() < param.getPage_size()
                    || param.getPage_no() * param.getPage_size() >= totalCount);
            } catch (Exception e) {
                result.setLastPage(result.getRows().size() < param.getPage_size());
                log.error("查询总数报错", new RestApiException(e));
            }

            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Enriches each row in place: replaces bizappid with an "app" map of id, number and name,
         * adds the menu image (empty string when none), then loads the form's designer metadata to
         * add its setting, its background image and, on request, the whole metadata. Each row
         * costs one app load, one menu lookup and one metadata load.
         */
        private void fiexup(List<Map<String, Object>> rows, RestApiQueryParam param) {
            boolean isDyObjResult = param.isDyObjResult();
            for (Map<String, Object> row : rows) {
                String formId = (String) row.get(ID);

                // 填充应用信息
                Object bizappid = row.get("bizappid");
                String selectFields = "id,number,name";
                String[] splitFields = selectFields.split(",");
                Set<String> selectSet = new HashSet<>(splitFields.length);
                Collections.addAll(selectSet, splitFields);
                Map<String, Object> appMap = null;
                DynamicObject appObject =
                    BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp");
                if (isDyObjResult) {
                    appMap = DynamicObjectUtil.serializeToMap(appObject,
                        EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", selectSet));
                } else {
                    appMap = PropertyHandleUtil.toMap(bizappid, "bos_devportal_bizapp", "$", appObject,
                        selectSet, false);
                }
                // bizappid is removed so the app is exposed only through the "app" map.
                row.remove("bizappid");
                row.put("app", appMap);
                row.put("image", "");
                MenuServiceHelper.getMenuImage((String) bizappid, formId).ifPresent(e -> row.put("image", e));
                Map<String, Object> content =
                    MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang().toString());
                Map<String, Object> formMeta = (Map<String, Object>) content.get(FORM_META);
                List<Map<String, Object>> formMetaItems = (List<Map<String, Object>>) formMeta.get(ITEMS);
                Map<String, Object> formAp = formMetaItems.get(0);
                // Setting is stored as a JSON string on the first form item; when blank, no
                // setting key is added to the row.
                String settingStr = (String) formAp.get(DESIGN_SETTING);
                if (StringUtils.isNotBlank(settingStr)) {
                    Map<String, Object> setting = (Map<String, Object>) SerializationUtils.fromJsonString(settingStr,
                        Map.class);
                    row.put(DESIGN_SETTING_L, setting);
                }
                String backImage = (String) formAp.get(BACK_IMAGE);
                // A blank BackImage falls back to the built-in background path.
                if (StringUtils.isBlank(backImage)) {
                    backImage = "/ncp/images/background_1.png";
                }
                row.put(BACK_IMAGE_L, backImage);
                // Only the exact query-string value "true" attaches the full designer metadata.
                if ("true".equals(param.getRequest().getHttpQueryString().get("metadata"))) {
                    row.put("metadata", content);
                }
            }
        }
    }

    /**
     * 表单元数据删除
     */
    public static class FormMetaServiceDeleteImpl implements DeleteRestApiService {
        private static final String KEY_SUCCESS = "success";

        /**
         * Resolves the form ids matching the filters, then deletes them one by one: each id gets a
         * delete permission check and deletePage, and any error is stored on that id's item
         * without stopping the loop. Success and fail counts come from the items, and the reply is
         * success only when every form was deleted.
         */
        @Override
        public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
            QFilter[] filters = qFilterPair.getValue();
            if (CollectionUtil.isEmpty(filters)) {
                throw new RestApiException(
                    ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            long start = System.currentTimeMillis();
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
            if (pkIds.isEmpty()) {
                throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除");
            }

            // A key list as large as the query limit is rejected.
            if (pkIds.size() == Integer.MAX_VALUE) {
                throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"),
                    Integer.MAX_VALUE);
            }

            // 结果
            List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());

            // 删除
            String appid = param.getAppNumber();

            for (Object pkId : pkIds) {
                RestBaseFilterItemData data = new RestBaseFilterItemData();
                resultsData.add(data);
                // Primary keys of the form metadata are cast to String form ids.
                String formId = (String) pkId;
                data.setId(formId);
                try {
                    NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.delete, appid, formId);
                    String deleteMsg = deletePage(formId, param.getAppNumber());
                    if(StringUtils.isNotBlank(deleteMsg)){
                        data.getErrors().add(deleteMsg);
                        data.setBillStatus(false);
                    }else{
                        data.setBillStatus(true);
                    }
                } catch (Exception e) {
                    data.setBillStatus(false);
                    data.getErrors().add(e.getMessage());
                }
            }
            long end = System.currentTimeMillis();

            // 构造相应数据
            RestApiDeleteResult result = new RestApiDeleteResult();

            result.setSuccessCount(resultsData.stream().filter(RestBaseFilterItemData::isBillStatus).count());
            result.setFailCount(resultsData.stream().filter(d -> !d.isBillStatus()).count());

            // The filters are echoed back as text so the caller can see which conditions produced
            // the list.
            result.setFilter(Arrays.toString(filters));
            result.setTotalCount(pkIds.size());
            result.setResult(resultsData);

            // 返回
            RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.of(resultsData.stream().allMatch(RestBaseFilterItemData::isBillStatus),
                response, end - start);
        }

        /**
         * Deletes one form in its own named transaction: the unit relation row, then the form
         * metadata, then the menu entry. A metadata failure or a menu error marks rollback and
         * returns the message; an exception does the same with its message or toString. For type
         * "2" forms the master's runtime metadata is then cleared and rebuilt. Returns null on
         * success.
         */
        public static String deletePage(String formId, String appNumber) {
            try (TXHandle tx = TX.required("SysFormMetaServiceImpl_deletePage")) {
                // Read before deletion because the cache clean-up below needs the form's type and
                // masterid.
                DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(
                    formId,
                    "bos_formmeta",
                    "masterid,type");

                try {
                    //关联关系明细表补偿处理
                    QFilter[] filters = null;
                    QFilter f1 = new QFilter("form", "=", formId);
                    filters = new QFilter[]{f1};
                    // queryOne removes at most one relation row for the form.
                    DynamicObject dyc = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "id", filters);
                    if (dyc != null) {
                        String pkId = dyc.getString("id");
                        String[] pkIds = {pkId};
                        final MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
                        DeleteServiceHelper.delete(met, pkIds);
                    }
                    //删除元数据
                    Map<String, Object> delResult = MetadataDao.delFormMetadata(formId);
                    // When the result has no success entry, neither branch runs: no menu is
                    // removed and no rollback is marked.
                    if (delResult.get(KEY_SUCCESS) != null) {
                        String returnInfo = "";
                        if (!(Boolean) delResult.get(KEY_SUCCESS)) {
                            if (delResult.get(MESSAGE) != null) {
                                returnInfo = (String) delResult.get(MESSAGE);
                            } else {
                                returnInfo = "元数据有依赖，删除失败";
                            }
                            tx.markRollback();
                            return returnInfo;
                        } else {
                            // 如果删除元数据成功才将菜单拿掉
                            returnInfo = deleteMenu(formId, appNumber);
                            if (StringUtils.isNotBlank(returnInfo)) {
                                tx.markRollback();
                                return returnInfo;
                            }
                        }
                    }
                } catch (Exception exception) {
                    tx.markRollback();
                    log.info(exception.getMessage(), exception);
                    return exception.getMessage() != null ? exception.getMessage() : exception.toString();
                }
                //清理运行期元数据缓存
                try {
                    List<String> formIdList = new ArrayList<>();
                    String devType = pageObject.getString("type");
                    // For type "2" the runtime metadata is cleared and rebuilt under masterid,
                    // which replaces formId from here on.
                    if ("2".equals(devType)) {
                        formId = pageObject.getString("masterid");
                        formIdList.add(formId);
                        MetadataDao.clearSubRuntimeMeta(formIdList);
                        MetadataDao.rebuildRuntimeMetaById(formId);
                    }
                } catch (Exception e1) {
                    log.info(e1.getMessage(), e1);
                    return "清理运行期元数据缓存存在异常";
                }

            }
            return null;
        }

        /**
         * Removes the first menu whose form id matches case-insensitively and saves the app; the
         * loop breaks right after the removal, so the iterator is not advanced over the changed
         * list and later matches stay. Returns the save message on failure and null otherwise,
         * including when no menu matches.
         */
        private static String deleteMenu(String formId, String appId) {
            AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
            List<AppMenuElement> list = appMetadata.getAppMenus();
            for (AppMenuElement appMenu : list) {
                if (formId.equalsIgnoreCase(appMenu.getFormId())) {
                    appMetadata.getAppMenus().remove(appMenu);
                    Map<String, Object> saveResult = AppMetaServiceHelper.save(appMetadata);
                    // An empty save result counts as success.
                    if (saveResult.size() > 0 && !Boolean.parseBoolean(saveResult.get("success").toString())) {
                        return saveResult.get(MESSAGE).toString();
                    }
                    break;
                }
            }
            return null;
        }

        /**
         * Deletes each form in its own deletePage transaction; one failure does not stop the
         * others. Returns null for null or empty input, otherwise the error messages each followed
         * by a newline, which is the empty string when every deletion succeeded.
         */
        public static String deletePages(Set<String> formIds, String appId) {
            if (formIds == null || formIds.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (String formId : formIds) {
                String sError = deletePage(formId, appId);
                if (StringUtils.isNotBlank(sError)) {
                    sb.append(sError).append("\n");
                }
            }
            return sb.toString();
        }
    }


    /**
     * Lists the visible business buttons of one form for one record, reading the ids from the URL
     * path instead of query filters. This ID has the same text as the outer constant and is used
     * to match buttons against hidden field permissions.
     */
    public static class FormBizButtonsMetaQueryImpl implements QueryRestApiService {
        public final static String ID = "id";

        /**
         * Splits the URL on "/": the app id is the fifth segment from the end, the form id the
         * third and the record id the last, so ".../app1/x/form1/y/123" gives app1, form1 and 123.
         * A blank segment throws RestApiException.
         */
        @Override
        public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {

            String[] split = param.getRequest().getUrl().split("/");
            String appId = split[split.length - 5];
            if (StringUtils.isBlank(appId)) {
                throw new RestApiException(
                        ResManager.LoadKDString("查询操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            String formId = split[split.length - 3];
            if (StringUtils.isBlank(formId)) {
                throw new RestApiException(
                        ResManager.LoadKDString("查询操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            String pkId = split[split.length - 1];
            if (StringUtils.isBlank(pkId)) {
                throw new RestApiException(
                        ResManager.LoadKDString("查询操作的条件不能为空", "DeleteApiServiceImpl_0"));
            }
            RestApiQueryResult result = new RestApiQueryResult();
            long startTime = System.currentTimeMillis();
            List<Map<String, Object>> rows = getRows(appId, formId, pkId);
            long endTime = System.currentTimeMillis();
            result.setRows(rows);
            // All buttons fit in one page, so the total is the row count and lastPage is always
            // true.
            result.setTotalCount(rows.size());
            result.setLastPage(true);
            result.setPageNo(param.getPage_no());
            result.setPageSize(param.getPage_size());
            RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, startTime, endTime);
        }

        /**
         * Returns an empty list when the user lacks view permission on the form or data permission
         * on the record; otherwise the runtime button maps, minus those whose id is in the hidden
         * field permission set. pkId must parse as a long.
         */
        private List<Map<String, Object>> getRows(String appId, String formId, String pkId) {
            boolean check = NoCodePermHelper.checkFuncPerm(FuncPermItemEnum.view, appId, formId);
            if(! check){
                return Collections.emptyList();
            }

            check = NoCodePermHelper.checkDataPermInNoCode(appId,formId,Long.parseLong(pkId));
            if(! check){
                return Collections.emptyList();
            }

            List<Map<String, Object>> bizButtonsMeta = getBizButtonsRuntimeMeta(formId, pkId);

            Set<String> hides = NoCodePermHelper.getNoViewFieldPermSet(appId, formId);
            // A button map without an id compares as the empty string.
            bizButtonsMeta.removeIf(s -> hides.contains(s.getOrDefault(ID, "").toString()));

            if (!bizButtonsMeta.isEmpty()) {
                return bizButtonsMeta;
            }
            return Collections.emptyList();
        }

        /**
         * Empty when the form does not exist; otherwise takes the form's NoCodeBizButtonAp items
         * sorted by index and keeps those whose enable filter shows them for pkId, each turned
         * into its control map.
         */
        private List<Map<String, Object>> getBizButtonsRuntimeMeta(String formId, String pkId) {
            List<Map<String, Object>> result = new ArrayList<>();
            if (NcEntityTypeUtil.isFormExist(formId)) {
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
                // The filter keeps only NoCodeBizButtonAp items, which makes the later cast safe
                // and the unchecked warning harmless.
                @SuppressWarnings("unchecked")
                List<ControlAp<?>> bizButtons = formMetadata.getItems().stream()
                        .filter(i -> i instanceof NoCodeBizButtonAp)
                        .sorted(Comparator.comparingInt(ControlAp::getIndex))
                        .collect(Collectors.toList());
                for (ControlAp<?> bizButton : bizButtons) {
                    NoCodeBizButtonAp noCodeBizButtonAp = (NoCodeBizButtonAp) bizButton;
                    if (!NoCodeBizButtonUtils.isVisibleByEnableFilterSetting(noCodeBizButtonAp, formId, pkId)) {
                        continue;
                    }
                    Map<String, Object> control = noCodeBizButtonAp.createControl();
                    result.add(control);
                }
            }
            return result;
        }
    }
}
