/*
 * Deletes the records of a form that a REST delete request selects and reports the outcome row by
 * row. A system handler may answer the request first. Otherwise the template and the delete
 * permission are checked, and the filters are built from the request plus any saved list scheme.
 * The current user's data rule is added and the matching primary keys are queried. Rows whose
 * workflow lock status is locked are held back from the delete operation. The operation result is
 * then merged with the queried bill numbers into per-row entries, with locked rows appended as
 * failures.
 */
package kd.bos.nocode.restapi.service.delete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.login.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiDeleteResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestBaseFilterItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class DeleteRestApiServiceImpl implements DeleteRestApiService {

    /**
     * Built once in the constructor; used only to load the saved filter rows of the list scheme
     * named by the schemaId query parameter.
     */
    private final ListSchemaService listSchemaService;

    public DeleteRestApiServiceImpl() {
        this.listSchemaService = ListSchemaService.create();
    }

    @Override
    public RestApiServiceData<RestApiDeleteResult> execute(RestApiDeleteParam param) {

        // When the system handler claims the request (key true), its prepared value is returned as
        // is, and no permission check, query or delete below runs.
        Pair<Boolean, RestApiServiceData<RestApiDeleteResult>> sysHandle = SysServiceHelpHandle.sysCustomHandle(param);
        if (sysHandle.getKey()) {
            return sysHandle.getValue();
        }

        NoCodeTemplateUtil.templateCheck(param);

        // billFormId
        String formId = param.getFormId();
        String appId = param.getAppNumber();
        NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.delete, appId, formId);

        // Only the filter array of the pair is used here; its Boolean key is ignored.
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        QFilter[] filters = qFilterPair.getValue();

        // schemaId => scheme => 追加scheme中保存的filterRows
        String schemaId = param.getRequest().getHttpQueryString().get("schemaId");
        if (StringUtils.isNotEmpty(schemaId)) {
            // schemaId must be numeric, since Long.parseLong throws NumberFormatException on any
            // other text; the scheme's filters are appended to the request's filters rather than
            // replacing them.
            List<Map<String, Object>> filterRows = listSchemaService.getFilterRows(Long.parseLong(schemaId));
            if (CollectionUtils.isNotEmpty(filterRows)) {
                String s = ListFilterConfigUtils.buildFilter(filterRows, formId);
                QFilter[] schemaFilters = FilterUtil.getQFilters(formId, s);
                if (ArrayUtils.isNotEmpty(schemaFilters)) {
                    filters = ArrayUtils.addAll(filters, schemaFilters);
                }
            }
        }

        // A delete with no condition is refused so it cannot reach every row of the form; the data rule
        // appended below is no condition of the request.
        if (CollectionUtil.isEmpty(filters)) {
            throw new RestApiException(ResManager.LoadKDString("删除操作的条件不能为空", "DeleteApiServiceImpl_0"));
        }

        // 数据规则范围内的数据
        long uid = RequestContext.get().getCurrUserId();
        QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, appId, formId);
        // Added after the emptiness check, so it narrows the match to rows the current user's data
        // rule admits.
        filters = ArrayUtils.addAll(filters, filter);

        long start = System.currentTimeMillis();
        // Integer.MAX_VALUE is the query limit; a result of exactly that size is refused below
        // rather than deleting a set that may be incomplete.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(formId, filters, null, Integer.MAX_VALUE);
        if (pkIds.isEmpty()) {
            throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除");
        }
        if (pkIds.size() == Integer.MAX_VALUE) {
            throw new RestApiException(ResManager.LoadKDString("要删除的数据超过最大值 %i, 请修改删除条件", "DeleteApiServiceImpl_1"), Integer.MAX_VALUE);
        }

        OperateOption option = OperateOption.create();

        // 判断单据是否被锁定
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        // The bill number field and the lock status property are read from the real bill entity
        // resolved through the form config's entity type id.
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(config.getEntityTypeId());
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formNumber);
        // 查询字段：id、单据编号、锁定状态
        String sBillNoFldKey = "id";
        if (StringUtils.isNotBlank(dt.getBillNo())) {
            sBillNoFldKey = sBillNoFldKey.concat(",").concat(dt.getBillNo());
        }
        boolean existLockStatusKey = NcEntityTypeUtil.existProperty(dt, WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        if (existLockStatusKey) {
            sBillNoFldKey = sBillNoFldKey.concat(",").concat(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        }
        // Taken before locked ids are removed, so locked rows count toward the total and the
        // failure count.
        int handleTotal = pkIds.size();
        DynamicObjectCollection returnFields = QueryServiceHelper.query(formId, sBillNoFldKey, new QFilter[]{new QFilter("id", "in", pkIds)});
        List<Object> lockObjs = new ArrayList<>(pkIds.size());
        if (existLockStatusKey) {
            for (DynamicObject returnField : returnFields) {
                // 锁定状态
                if (Objects.equals(returnField.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY), WfConsts.WfLockStatusEnum.LOCKED.getCode())) {
                    lockObjs.add(returnField.get("id"));
                }
            }
        }
        // Locked ids are kept out of the delete operation and reported separately after the
        // per-row results.
        pkIds.removeIf(lockObjs::contains);

        // 执行删除
        OperationResult operationResult = NoCodeOperationServiceHelper.executeOperate("delete", formId, pkIds.toArray(), option);
        long end = System.currentTimeMillis();

        RestApiDeleteResult result = new RestApiDeleteResult();
        result.setSuccessCount(operationResult.getSuccessPkIds().size());
        // Failures cover both rejected and locked rows, e.g. 10 matched, 2 locked, 7 deleted gives
        // successCount 7 and failCount 3.
        result.setFailCount(handleTotal - operationResult.getSuccessPkIds().size());
        result.setFilter(Arrays.toString(filters));
        result.setTotalCount(handleTotal);
        // Entries are added in two passes: first each id sent to the delete operation, then each
        // locked id.
        List<RestBaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
        result.setResult(resultsData);
        for (Object pkId : pkIds) {
            handleRow(dt, returnFields, operationResult, resultsData, pkId);
        }
        // 锁定的
        for (Object lockObj : lockObjs) {
            RestBaseFilterItemData data = new RestBaseFilterItemData();
            data.setId(lockObj.toString());
            data.setBillStatus(false);
            data.getErrors().add("流程锁定中，不可删除");
            resultsData.add(data);
        }

        RestApiResponse<RestApiDeleteResult> response = new RestApiResponse<>();
        response.setData(result);
        // The success flag comes from the operation result alone; the elapsed time runs from
        // before the key query to just after the delete.
        return RestApiServiceData.of(operationResult.isSuccess(), response, end - start);
    }

    /**
     * Adds one result entry for pkId, holding its bill number and, if it was not deleted, every
     * error or validation message whose primary key equals pkId.
     */
    private void handleRow(BillEntityType dt, DynamicObjectCollection returnFields, OperationResult operationResult, List<RestBaseFilterItemData> resultsData, Object pkId) {
        RestBaseFilterItemData data = new RestBaseFilterItemData();
        data.setId(pkId.toString());
        // 查找对应的查询结果行
        Optional<DynamicObject> reFld = returnFields.stream().filter(obj -> obj.get("id").equals(pkId)).findFirst();
        String sBillNo = "";
        // The number stays an empty string when the entity has no bill number field or the row is
        // missing from the query result.
        if (reFld.isPresent() && StringUtils.isNotBlank(dt.getBillNo())) {
            sBillNo = reFld.get().getString(dt.getBillNo());
        }
        data.setNumber(sBillNo);
        Optional<Object> first = operationResult.getSuccessPkIds().stream().filter(i -> i.equals(pkId)).findFirst();
        // An id absent from the successful keys is treated as failed, and its messages are
        // gathered from all error and validation infos.
        if (first == Optional.empty()) {
            List<IOperateInfo> collect = operationResult.getAllErrorOrValidateInfo().stream().filter(ev -> ev.getPkValue().equals(pkId)).collect(Collectors.toList());
            for (IOperateInfo iOperateInfo : collect) {
                data.getErrors().add(iOperateInfo.getMessage());
            }
        }
        data.setBillStatus(first != Optional.empty());
        resultsData.add(data);
    }

}
