/*
 * Caches workflow lookups for the duration of one platform request on the current thread. get()
 * keeps returning the thread's instance while RequestContext.get() is the same object, and
 * replaces it with an empty one when that object changes. Each getter fills its own map through
 * computeIfAbsent from NoCodeWorkflowServiceHelper. The metadata getter reads its definition
 * through the definition cache, so one definition lookup serves both.
 */
package kd.bos.nocode.restapi.service.wf;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;

/**
 * 一次请求内的流程查询缓存：流程定义、流程元数据、发起人和流程实例状态各只向工作流取一次。
 * 随请求上下文更换，新的请求从空缓存开始
 */
public final class WfProcessRequestContext {

    /**
     * Each thread holds its own instance, so the maps are only filled by the thread that reads
     * them.
     */
    private static final ThreadLocal<WfProcessRequestContext> CURRENT = new ThreadLocal<>();

    private final RequestContext requestContext;

    private final Map<Long, ProcessDefinitionInfo> definitions = new HashMap<>();

    private final Map<Long, NoCodeWfMetaData> metaData = new HashMap<>();

    private final Map<Long, ProcessInitiator> initiators = new HashMap<>();

    private final Map<Long, WfProcessStatusEnum> statuses = new HashMap<>();

    private WfProcessRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public static WfProcessRequestContext get() {
        WfProcessRequestContext context = CURRENT.get();
        // The check is by identity, not equals: a new RequestContext on a reused thread starts a
        // fresh, empty cache, so results from an earlier request are not served again.
        if (context == null || context.requestContext != RequestContext.get()) {
            context = new WfProcessRequestContext(RequestContext.get());
            CURRENT.set(context);
        }
        return context;
    }

    public ProcessDefinitionInfo getProcessDefinitionInfoByProcDefId(Long procDefId) {
        // computeIfAbsent stores nothing when the helper returns null, so a missing definition is
        // looked up again on each call.
        return definitions.computeIfAbsent(procDefId, NoCodeWorkflowServiceHelper::getProcessDefinitionInfoByProcDefId);
    }

    /**
     * 流程定义的元数据，取不到时为 null
     */
    public NoCodeWfMetaData getNoCodeWfMetaDataByProcDefId(Long procDefId) {
        return metaData.computeIfAbsent(procDefId, id -> {
            ProcessDefinitionInfo info = getProcessDefinitionInfoByProcDefId(id);
            // A missing definition, or one without JSON data, yields null metadata; as with
            // definitions, that null is not cached.
            if (Objects.isNull(info) || Objects.isNull(info.getData())) {
                return null;
            }
            // The definition's data is a JSON string; it is parsed into a map and then
            // deserialized into workflow metadata.
            Map<String, Object> model = SerializationUtils.fromJsonString(info.getData(), Map.class);
            return NoCodeWfMetaHelper.deserializeFromMap(model, null);
        });
    }

    public ProcessInitiator getProcessInitiatorByProcInstId(Long procInstId) {
        return initiators.computeIfAbsent(procInstId, NoCodeWorkflowServiceHelper::getProcessInitiatorByProcInstId);
    }

    /**
     * 流程实例的结束状态（按状态id对应）
     */
    public WfProcessStatusEnum getWfProcessStatusEnumByProcInstId(String businessKey, Long procInstId) {
        // Entries are keyed by process instance id alone.
        return statuses.computeIfAbsent(procInstId, id -> {
            String endType = NoCodeWorkflowServiceHelper.getProcessInstanceEndType(id);
            for (WfProcessStatusEnum status : WfProcessStatusEnum.values()) {
                if (status.getId().equals(endType)) {
                    return status;
                }
            }
            // An end type that matches no status id fails the request; because the exception
            // escapes computeIfAbsent, no entry is stored for this instance.
            throw new RestApiException("流程实例状态未知：%s", id);
        });
    }
}
