/*
 * Runs one batch operation, either a field edit or a named business button, over records of a form
 * chosen by the request filter, its search, an optional saved list schema and the current user's
 * data rule. execute first numbers every record of the form by its position in the requested sort
 * order. It then queries the pending ids, with a cap, and hands them to the processor that matches
 * the operation. Finally it turns the processor's result into success and failure counts, with
 * per-record errors that carry each record's position. When orderBy is empty, "id desc" is written
 * back into the request, so both queries sort the same way.
 */
package kd.bos.nocode.restapi.service.batch.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.restapi.api.BatchRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.result.RestApiBatchItemData;
import kd.bos.nocode.restapi.api.result.RestApiBatchResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.ListDataBatchProcessor;
import kd.bos.nocode.restapi.service.batch.impl.BizButtonBatchProcessor;
import kd.bos.nocode.restapi.service.batch.impl.FieldValueUpdateBatchProcessor;
import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BatchRestApiServiceImpl implements BatchRestApiService {
    /**
     * Upper limit on records per request; the pending query fetches one more than this, so that
     * going over the limit can be detected.
     */
    private static final int DEFAULT_MAX_COUNT = 500;

    @Override
    public RestApiServiceData<RestApiBatchResult> execute(RestApiBatchParam param) {
        long startTime = System.currentTimeMillis();
        String appNumber = param.getAppNumber();
        String formId = param.getFormId();
        // Positions are computed over the whole form before any filtering, so a failed record's
        // index reflects its place in the full sorted list.
        Map<Object, Integer> id2NumberMap = getId2NumberMap(param, formId);
        List<Object> idList = getPendingIdList(param, formId, id2NumberMap);
        // The pending query is limited to 501 keys, so a size of 501 means more than 500 records
        // matched.
        if (idList.size() > DEFAULT_MAX_COUNT) {
            throw new RestApiException(String.format("单次处理最多支持%d条", DEFAULT_MAX_COUNT));
        }
        BatchProcessResult batchProcessResult;
        // The operation name is compared case-insensitively; every name other than "edit" is
        // passed to the button processor.
        if ("edit".equalsIgnoreCase(param.getOperation())) {
            List<PendingField> pendingFields = buildPendingFields(param);
            ListDataBatchProcessor batchProcessor = new FieldValueUpdateBatchProcessor(pendingFields);
            batchProcessResult = batchProcessor.process(appNumber, formId, idList);
        } else {
            batchProcessResult = new BizButtonBatchProcessor(param.getOperation()).process(
                    appNumber, formId, idList);

        }
        return parseBatchProcessResult(batchProcessResult, idList, id2NumberMap, startTime);
    }

    private Map<Object, Integer> getId2NumberMap(RestApiBatchParam param, String formId) {
        // The default is stored in the request itself, so getPendingIdList later sees the same
        // sort order.
        if (StringUtils.isEmpty(param.getOrderBy())) {
            param.setOrderBy("id desc");
        }
        // All primary keys of the form are read without any filter, in the request's sort order.
        List<Object> allIdList = QueryServiceHelper.queryPrimaryKeys(formId, null, param.getOrderBy(), -1);
        // Keys map to their 1-based positions, so keys [9, 7, 4] give {9=1, 7=2, 4=3};
        // Collectors.toMap throws IllegalStateException if a key repeats.
        return IntStream.range(0, allIdList.size())
                .boxed()
                .collect(Collectors.toMap(allIdList::get, e -> e + 1));
    }

    @NotNull
    private static List<Object> getPendingIdList(RestApiBatchParam param, String formId, Map<Object, Integer> id2NumberMap) {
        QFilter[] filters = FilterUtil.getQFilters(formId, param.getFilter(), param.getSearch());
        String schemaId = param.getSchemaId();
        // A blank schemaId adds no schema filters; any other value must parse as a long.
        List<Map<String, Object>> filterRows = StringUtils.isBlank(schemaId) ? null : ListSchemaService.create().getFilterRows(Long.parseLong(schemaId));
        if (CollectionUtils.isNotEmpty(filterRows)) {
            String s = ListFilterConfigUtils.buildFilter(filterRows, formId);
            QFilter[] schemaFilters = FilterUtil.getQFilters(formId, s);
            if (ArrayUtils.isNotEmpty(schemaFilters)) {
                filters = ArrayUtils.addAll(filters, schemaFilters);
            }
        }
        String appId = param.getAppNumber();
        long uid = RequestContext.get().getCurrUserId();
        QFilter filter = NoCodePermissionServiceHelper.getDataRuleFilter(uid, appId, formId);
        // The current user's data rule filter is appended, so only records this user may access
        // are processed.
        filters = ArrayUtils.addAll(filters, filter);
        if (StringUtils.isEmpty(param.getOrderBy())) {
            param.setOrderBy("id desc");
        }
        List<Object> pendingIds = QueryServiceHelper.queryPrimaryKeys(formId, filters, param.getOrderBy(), DEFAULT_MAX_COUNT + 1);
        // Only ids present in the position map are kept, in query order, so each one has a bill
        // index.
        return pendingIds.stream()
                .filter(id2NumberMap::containsKey)
                .collect(Collectors.toList());
    }

    private RestApiServiceData<RestApiBatchResult> parseBatchProcessResult(
            BatchProcessResult batchProcessResult, List<Object> idList, Map<Object, Integer> id2NumberMap, long startTime) {
        RestApiBatchResult batchResult = new RestApiBatchResult();
        // On overall success every id counts as succeeded and no per-record items are returned.
        if (batchProcessResult.isSuccess()) {
            //单据全部处理成功
            batchResult.setSuccessCount(idList.size());
        } else {
            // Errors are grouped by record id, because a single record can report several errors.
            Map<Object, List<ErrorInfo>> id2ErrorInfos = batchProcessResult.getErrorInfoList().
                    stream()
                    .collect(Collectors.groupingBy(ErrorInfo::getId));
            List<RestApiBatchItemData> batchItemDataList = new ArrayList<>(id2ErrorInfos.size());
            // Walking idList instead of the error map keeps the items in query order and leaves
            // out errors for ids outside idList.
            idList.stream()
                    .filter(id2ErrorInfos::containsKey)
                    .forEach(id -> {
                        List<ErrorInfo> v = id2ErrorInfos.get(id);
                        RestApiBatchItemData restApiBatchItemData = new RestApiBatchItemData();
                        restApiBatchItemData.setId(id.toString());
                        restApiBatchItemData.setBillIndex(id2NumberMap.get(id));
                        restApiBatchItemData.setBillStatus(Boolean.FALSE);
                        restApiBatchItemData.setErrors(getErrorMessages(v));
                        batchItemDataList.add(restApiBatchItemData);
                    });
            //部分单据处理成功部分单据处理失败
            batchResult.setSuccessCount(idList.size() - batchItemDataList.size());
            batchResult.setFailCount(batchItemDataList.size());
            batchResult.setResult(batchItemDataList);
        }
        RestApiResponse<RestApiBatchResult> response = new RestApiResponse<>();
        response.setData(batchResult);
        // The overall flag comes from the processor's result, and the last argument is the elapsed
        // time in milliseconds since execute began.
        return RestApiServiceData.of(
                batchProcessResult.isSuccess(),
                response,
                System.currentTimeMillis() - startTime);
    }

    private Set<String> getErrorMessages(List<ErrorInfo> v) {
        // Collecting into a set drops repeated messages for the same record.
        return v.stream()
                .map(ErrorInfo::getMessage)
                .collect(Collectors.toSet());
    }

    /**
     * 构建待处理的字段列表
     */
    private List<PendingField> buildPendingFields(RestApiBatchParam param) {
        List<Map<String, Object>> fields = param.getFields();
        // The field maps are converted into PendingField objects by serializing them to JSON and
        // reading that JSON back.
        List<PendingField> pendingFields = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(
                fields
        ), PendingField.class);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(param.getFormId());
        pendingFields.forEach(pendingField -> {
            // Each field name must resolve to a property of the form's entity type; otherwise the
            // request fails before any record is changed.
            DynamicProperty property = dataEntityType.getProperty(pendingField.getField());
            if (Objects.isNull(property)) {
                throw new RestApiException(String.format("字段[%s]可能已经被删除或者属性不存在，请刷新列表后重试", pendingField.getField()));
            }
            pendingField.setProperty(property);
        });
        return pendingFields;
    }
}
