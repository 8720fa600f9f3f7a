/*
 * Builds the approval log for one business record. It fetches the workflow detail-log rows for an
 * entity number and business key, converts each row into an ApprovalRecord and groups the records
 * by process instance. Each group is then sorted and given a synthetic start entry and end entry
 * where they are missing. Converting a row fixes its node type, handle state and description,
 * approvers and message, plus per-user flags for handling, filling in, withdrawing and rejecting
 * back. Process metadata, initiators, definitions and instance statuses are all read through
 * WfProcessRequestContext.get() instead of being looked up here.
 */
package kd.bos.nocode.restapi.service.wf.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.FlowChartStatusEnum;
import kd.bos.nocode.constant.WfNodeEnum;
import kd.bos.nocode.constant.WfTaskHandleResultEnum;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.api.model.ApprovalRecord;
import kd.bos.nocode.restapi.api.model.ApproverInfo;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.nocode.restapi.api.model.DecisionOptionVO;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.service.wf.ApprovalRecordService;
import kd.bos.nocode.restapi.service.wf.WfProcessRequestContext;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StopWatch;

/**
 * @description 流程日志
 */
public class ApprovalRecordServiceImpl implements ApprovalRecordService {

    private static final Log log = LogFactory.getLog(ApprovalRecordServiceImpl.class);

    public static final String NAME = "name";

    /**
     * Key of the handle-state entry in the two-entry map that getHandleStateMap builds and
     * cast2ApprovalRecord reads back.
     */
    public static final String HANDLE_STATE = "handleState";

    /**
     * Key of the description entry in that same map; it is written after HANDLE_STATE so it
     * describes the final state.
     */
    public static final String HANDLE_STATE_DESC = "handleStateDesc";

    /**
     * Captures the leading letters of a segment that ends in digits, e.g. "CalculateAutoTask3"
     * gives "CalculateAutoTask"; a segment without trailing digits, or with non-letters before
     * them, does not match.
     */
    private static final Pattern CAPTURE_SUB_CATEGORY = Pattern.compile("^([A-Za-z]+)\\d+$");

    /**
     * Returns a map from process instance id to that instance's records, newest first. When no log
     * rows survive the initial filtering, the result is an empty HashMap.
     */
    @Override
    @NotNull
    public Map<Long, List<ApprovalRecord>> getApprovalRecords(String entityNumber, String businessKey) {

        // Three named phases are timed. The last phase stays open through the per-instance loop,
        // and the timings are logged only on the non-empty path, since the early return skips
        // prettyPrint.
        StopWatch stopWatch = new StopWatch("获取流程记录耗时统计");
        stopWatch.start("调用获取流程日志接口");
        // The helper takes the business key first and the entity number second, the reverse of
        // this method's parameter order.
        DynamicObjectCollection sourceRecords = NoCodeWorkflowServiceHelper.getNoCodeFlowApprovalRecordsFromDetailLog(businessKey, entityNumber);
        // Terminate-event rows are dropped before the emptiness check. They are therefore never
        // converted, and a log holding only such rows yields an empty map.
        sourceRecords.removeIf(e -> e.getString("category").equalsIgnoreCase("EndTerminateEvent"));
        stopWatch.stop();

        log.info("获取流程日志原始数据：{}。",SerializationUtils.toJsonString(sourceRecords));
        if (CollectionUtils.isEmpty(sourceRecords)) {
            return new HashMap<>(0);
        }

        stopWatch.start("数据格式化处理");
        // cast2ApprovalRecord returns null when no handle state can be derived (notify rows with a
        // blank opinion). The filter drops those rows, so a group can hold fewer records than the
        // raw log.
        List<ApprovalRecord> targetRecords = sourceRecords.stream().map(this::cast2ApprovalRecord)
                .filter(Objects::nonNull).collect(Collectors.toList());
        stopWatch.stop();

        stopWatch.start("根据流程实例ID分组");
        log.info("转换后的日志数据：{}。",SerializationUtils.toJsonString(targetRecords));
        // groupingBy keeps the stream order inside each group but gives no order over the instance
        // ids themselves.
        Map<Long, List<ApprovalRecord>> procInstId2ApprovalRecordList = targetRecords.stream().collect(Collectors.groupingBy(ApprovalRecord::getProcInstId));
        log.info("分组后的日志数据：{}。",SerializationUtils.toJsonString(procInstId2ApprovalRecordList));

        Iterator<Map.Entry<Long, List<ApprovalRecord>>> iterator = procInstId2ApprovalRecordList.entrySet().iterator();
        // A new map is filled because sortApprovalRecordList returns a new list rather than
        // reordering the grouped one.
        Map<Long, List<ApprovalRecord>> finalProcInstId2ApprovalRecordList = new HashMap<>(procInstId2ApprovalRecordList.size());
        while (iterator.hasNext()) {
            Map.Entry<Long, List<ApprovalRecord>> entry = iterator.next();
            Long procInstId = entry.getKey();
            //申请中的记录先排序
            List<ApprovalRecord> approvalRecordList = entry.getValue();
            // The start and end additions below must act on this returned list, or the synthetic
            // entries would be lost.
            approvalRecordList = sortApprovalRecordList(approvalRecordList);

            //补充开始节点
            if (notStartNode(approvalRecordList)) {
                addStartNode(approvalRecordList);
            }

            //补充结束节点
            if (noEndNode(approvalRecordList)) {
                addEndNode(approvalRecordList);
            }
            finalProcInstId2ApprovalRecordList.put(procInstId, approvalRecordList);

        }

        log.info("最终返回的日志数据：{}。",SerializationUtils.toJsonString(finalProcInstId2ApprovalRecordList));
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());

        return finalProcInstId2ApprovalRecordList;
    }

    /**
     * True when no record in the group is typed as a start node, which happens when the log has no
     * StartSignalEvent row for the instance.
     */
    private boolean notStartNode(List<ApprovalRecord> approvalRecordList) {
        return approvalRecordList.stream().noneMatch(e -> e.getWfNodeEnum() == WfNodeEnum.NoCodeWfNodeStart);
    }

    /**
     * True when no record is typed as an end node; only EndNoneEvent rows map to that type, and
     * terminate-event rows were already removed.
     */
    private boolean noEndNode(List<ApprovalRecord> approvalRecordList) {
        return approvalRecordList.stream().noneMatch(e -> e.getWfNodeEnum() == WfNodeEnum.NoCodeWfNodeEnd);
    }

    /**
     * Orders end rows first, then rows without a handle time (pending tasks, see getHandleTime),
     * then the rest by handle time descending. Example: an end row, a pending audit, a row at
     * 10:05 and a row at 10:00 come out in that order. The stream sort is stable, so rows that
     * compare equal keep their log order.
     */
    @NotNull
    private List<ApprovalRecord> sortApprovalRecordList(List<ApprovalRecord> approvalRecordList) {
        approvalRecordList = approvalRecordList.stream().sorted((e1, e2) -> {
            if (e1.getWfNodeEnum() == WfNodeEnum.NoCodeWfNodeEnd) {
                return -1;
            }
            if (e2.getWfNodeEnum() == WfNodeEnum.NoCodeWfNodeEnd) {
                return 1;
            }
            if (Objects.isNull(e1.getHandleTime()) && Objects.nonNull(e2.getHandleTime())) {
                return -1;
            }
            if (Objects.isNull(e2.getHandleTime()) && Objects.nonNull(e1.getHandleTime())) {
                return 1;
            }
            if (Objects.isNull(e1.getHandleTime()) && Objects.isNull(e2.getHandleTime())) {
                return 0;
            }
            return e2.getHandleTime().compareTo(e1.getHandleTime());
        }).collect(Collectors.toList());
        return approvalRecordList;
    }

    /**
     * Appends a start entry at the tail, which is the oldest position in the descending order. The
     * first record supplies only the instance, definition, process name and business ids shared by
     * the group. The method returns without adding anything when metadata or the initiator is
     * missing.
     */
    private void addStartNode(List<ApprovalRecord> value) {
        if (CollectionUtils.isEmpty(value)) {
            return;
        }
        ApprovalRecord lastRecord = value.get(0);
        Long procInstId = lastRecord.getProcInstId();
        Long procDefId = lastRecord.getProcDefId();
        NoCodeWfMetaData noCodeWfMetaData =
                WfProcessRequestContext.get().getNoCodeWfMetaDataByProcDefId(procDefId);
        if (Objects.isNull(noCodeWfMetaData)) {
            return;
        }

        // The node id comes from the start node in the definition metadata, so the synthetic entry
        // lines up with the flow chart.
        NoCodeWfNodeStart startNodeInfo = NoCodeWfMetaHelper.getStartNode(noCodeWfMetaData);
        ProcessInitiator processInitiator =
                WfProcessRequestContext.get().getProcessInitiatorByProcInstId(procInstId);
        if (Objects.isNull(processInitiator)) {
            return;
        }

        ApprovalRecord startNode = new ApprovalRecord();
        // A fixed id of 0 marks the entry as synthetic; it has no task, so the task id and message
        // are empty strings.
        startNode.setId(0L);
        startNode.setProcInstId(lastRecord.getProcInstId());
        startNode.setProcDefId(lastRecord.getProcDefId());
        startNode.setProcessName(lastRecord.getProcessName());
        startNode.setNodeId(startNodeInfo.getId());
        startNode.setNodeName("发起人");

        Long startUserId = processInitiator.getId();
        // Looks up the avatar for the initiator only; if the returned map has no entry for that
        // id, the avatar is null.
        Map<Long,String> userAvatarPath = UserServiceHelper.getUserAvatarPath(Lists.newArrayList(startUserId), true);
        List<ApproverInfo> approverInfos = new ArrayList<>(1);
        approverInfos.add(new ApproverInfo(startUserId + "", processInitiator.getName().toString(),
                userAvatarPath.get(startUserId)));
        startNode.setApproverInfos(approverInfos);
        // The initiator's start time becomes the handle time, so the entry sorts as the earliest
        // step.
        startNode.setHandleTime(processInitiator.getStartTime());
        startNode.setHandleState(WfTaskHandleResultEnum.launch.toString());
        startNode.setHandleStateDesc(WfTaskHandleResultEnum.launch.getDesc());
        startNode.setEntityNumber(lastRecord.getEntityNumber());
        startNode.setBusinessKey(lastRecord.getBusinessKey());
        startNode.setTaskId("");
        startNode.setMessage("");
        startNode.setNodeType(NoCodeWfNodeStart.class.getSimpleName());
        startNode.setFlowChartStatus(WfTaskHandleResultEnum.getFlowChartStatus(WfTaskHandleResultEnum.launch.toString()));
        value.add(startNode);
    }

    /**
     * 补充结束节点
     * 如果流程还在进行中，则不补充结束节点
     * 如果流程结束，则无论结果如何，补充结束节点
     */
    private void addEndNode(List<ApprovalRecord> value) {
        if (CollectionUtils.isEmpty(value)) {
            return;
        }
        ApprovalRecord lastRecord = value.get(0);
        Long procInstId = lastRecord.getProcInstId();
        Long procDefId = lastRecord.getProcDefId();

        boolean inProcess =
                NoCodeWorkflowServiceHelper.inProcessByProcessInstanceId(procInstId);
        if (inProcess) {
            return;
        }
        WfTaskHandleResultEnum endNodeHandleResult =
                getEndNodeHandleState(lastRecord.getBusinessKey(), procInstId);
        NoCodeWfMetaData noCodeWfMetaData =
                WfProcessRequestContext.get().getNoCodeWfMetaDataByProcDefId(procDefId);
        if (Objects.isNull(noCodeWfMetaData)) {
            return;
        }

        NoCodeWfNodeEnd endNodeInfo = NoCodeWfMetaHelper.getEndNode(noCodeWfMetaData);

        ApprovalRecord endNode = new ApprovalRecord();
        // Unlike the start entry, the end entry gets a freshly generated id, and its task id is
        // "0".
        endNode.setId(ID.genLongId());

        endNode.setTaskId("0");

        endNode.setNodeId(endNodeInfo.getId());
        endNode.setNodeName("流程结束");
        endNode.setNodeType(WfNodeEnum.NoCodeWfNodeEnd.toString());
        endNode.setNodeTypeName(this.getNodeTypeName(WfNodeEnum.NoCodeWfNodeEnd));
        endNode.setEntityNumber(lastRecord.getEntityNumber());
        endNode.setBusinessKey(lastRecord.getBusinessKey());
        endNode.setMessage("");
        endNode.setProcInstId(lastRecord.getProcInstId());
        endNode.setProcDefId(procDefId);
        endNode.setProcessName(lastRecord.getProcessName());
        endNode.setBg(WfNodeEnum.NoCodeWfNodeEnd.getBg());
        endNode.setIcon(WfNodeEnum.NoCodeWfNodeEnd.getIcon());
        endNode.setHandleState(endNodeHandleResult.toString());
        endNode.setHandleStateDesc(endNodeHandleResult.getDesc());
        // endType holds the raw instance status id, while handleState holds the status translated
        // by getEndNodeHandleState. The status is fetched twice, once on each path.
        endNode.setEndType(this.getProcessStatusByProcInstId(lastRecord.getBusinessKey(), lastRecord.getProcInstId()).getId());

        endNode.setFlowChartStatus(getEndNodeFlowChartStatus(endNodeHandleResult,
                isEndNodeError(endNodeHandleResult)));
        // Inserted at index 0 so that the end entry leads the list, matching the sort rule for
        // real end rows.
        value.add(0, endNode);
    }

    @NotNull
    private WfProcessStatusEnum getProcessStatusByProcInstId(String businessKey, Long procInstId) {
        return WfProcessRequestContext.get()
                .getWfProcessStatusEnumByProcInstId(businessKey, procInstId);
    }

    /**
     * 结束节点是否是异常终止
     *
     * @param endNodeHandleResult 本流程实例的结束状态
     * @return 是否异常终止
     */
    private boolean isEndNodeError(WfTaskHandleResultEnum endNodeHandleResult) {
        // Only the instance's own status counts, not the log rows of other instances of the record.
        return endNodeHandleResult == WfTaskHandleResultEnum.exception_terminate;
    }

    private FlowChartStatusEnum getEndNodeFlowChartStatus(WfTaskHandleResultEnum endNodeHandleResult,
            boolean isEndNodeError) {
        if (isEndNodeError) {
            return FlowChartStatusEnum.exception_terminate;
        }

        if (endNodeHandleResult == WfTaskHandleResultEnum.done) {
            return FlowChartStatusEnum.done;
        }
        return FlowChartStatusEnum.todo;
    }

    /**
     * Translates the instance status: NORMAL becomes done, AUDIT_ABORT becomes terminate,
     * EXCEPTION_TERMINATE becomes exception_terminate and SUBMIT_WITHDRAW becomes withdraw. Any
     * other status throws RestApiException with the status id and description. Both the synthetic
     * end entry and real end rows depend on it.
     */
    private WfTaskHandleResultEnum getEndNodeHandleState(String businessKey, Long procInstId) {

        WfProcessStatusEnum processInstanceStatus =
                this.getProcessStatusByProcInstId(businessKey, procInstId);
        if (WfProcessStatusEnum.NORMAL == processInstanceStatus) {
            return WfTaskHandleResultEnum.done;
        } else if (WfProcessStatusEnum.AUDIT_ABORT == processInstanceStatus) {
            return WfTaskHandleResultEnum.terminate;
        } else if (WfProcessStatusEnum.EXCEPTION_TERMINATE == processInstanceStatus) {
            return WfTaskHandleResultEnum.exception_terminate;
        } else if (WfProcessStatusEnum.SUBMIT_WITHDRAW == processInstanceStatus) {
            return WfTaskHandleResultEnum.withdraw;
        }

        throw new RestApiException("异常的流程结束状态：id=%s，desc=%s。",
                new Object[]{processInstanceStatus.getId(), processInstanceStatus.getDesc()});
    }

    @Nullable
    private ApprovalRecord cast2ApprovalRecord(DynamicObject sourceRecord) {
        String channel = sourceRecord.getString("channel");
        String errorMessage = sourceRecord.getString("errorMessage");
        long messageId = sourceRecord.getLong("messageId");
        // Pending rows get a null time here, which moves them to the top when the group is sorted.
        Date handleTime = getHandleTime(sourceRecord);
        long procDefId = sourceRecord.getLong("procDefId");
        String businessKey = sourceRecord.getString("businessKey");
        long procInstId = sourceRecord.getLong("procInstId");
        String handleState = sourceRecord.getString("handleState");
        String opinion = sourceRecord.getString("opinion");
        String activityId = sourceRecord.getString("activityId");
        WfNodeEnum nodeType = getNodeType(sourceRecord);

        // For end-event rows this calls getEndNodeHandleState, which throws on an unsupported
        // instance status and so aborts the whole request.
        Map<String, String> handleStateMap = getHandleStateMap(businessKey, procInstId, nodeType, errorMessage, handleState, opinion,sourceRecord);
        if (MapUtils.isEmpty(handleStateMap)) {
            return null;
        }

        ApprovalRecord record = new ApprovalRecord();
        record.setId(sourceRecord.getLong("id"));
        // The numeric task id is stored as its decimal string form.
        String taskId = sourceRecord.getLong("taskId") + "";
        record.setTaskId(taskId);

        record.setNodeId(activityId);
        record.setNodeName(getNodeName(nodeType, sourceRecord));
        record.setNodeType(nodeType.toString());
        record.setWfNodeEnum(nodeType);
        record.setNodeTypeName(this.getNodeTypeName(nodeType));

        record.setApproverInfos(getApproverInfos(sourceRecord, nodeType));
        record.setEntityNumber(sourceRecord.getString("entityNumber"));
        record.setBusinessKey(businessKey);
        record.setMessage(getMessage(sourceRecord, nodeType));
        record.setProcInstId(procInstId);
        record.setChannel(channel);
        record.setMessageId(messageId);
        record.setProcDefId(procDefId);
        record.setProcessName(sourceRecord.getString("processName"));
        record.setHandleState(handleStateMap.get(HANDLE_STATE));
        record.setHandleStateDesc(handleStateMap.get(HANDLE_STATE_DESC));
        record.setFlowChartStatus(
                WfTaskHandleResultEnum.getFlowChartStatus(handleStateMap.get(HANDLE_STATE)));
        record.setHandleTime(handleTime);
        record.setBg(nodeType.getBg());
        record.setIcon(nodeType.getIcon());
        record.setNodeEntityNumber(sourceRecord.getString("nodeEntityNumber"));
        record.setNodeBusinessKey(sourceRecord.getString("nodeBusinessKey"));

        // canHandle must be set before getDisAllowList, which reads isCanHandle to decide whether
        // to build the reject-back list. Both permission checks compare the current user against
        // the approver list set above.
        record.setCanInputOrView(canInputOrView(record));
        record.setCanHandle(canHandle(record));
        this.getDisAllowList(record);
        record.setCanWithdraw(canWithdraw(record));

        // Decision options are loaded only for audit nodes that are still awaiting approval; other
        // records keep whatever default the model holds.
        if (nodeType == WfNodeEnum.NoCodeWfNodeAudit
                && WfTaskHandleResultEnum.willApproval.toString().equals(handleStateMap.get(HANDLE_STATE))) {
            record.setDecisionOptions(getDecisionOptions(procDefId, activityId));
        }

        return record;
    }

    /**
     * Finds the metadata node whose id equals the activity id and casts it to an audit node. It
     * returns an empty list when the metadata or the node is missing. It is only called for
     * audit-typed records.
     */
    private List<DecisionOptionVO> getDecisionOptions(long procDefId, String activityId) {
        NoCodeWfMetaData wfMetadata = WfProcessRequestContext.get().getNoCodeWfMetaDataByProcDefId(procDefId);
        if (Objects.isNull(wfMetadata)) {
            return new ArrayList<>(0);
        }

        return wfMetadata.getNodes().stream()
                .filter(e -> Objects.equals(e.getId(), activityId))
                .findFirst()
                .map(NoCodeWfNodeAudit.class::cast)
                .map(NoCodeWfNodeAudit::getDecisionOptions)
                .map(this::cast2DecisionOptionVOList)
                .orElseGet(ArrayList::new);
    }

    /**
     * Copies each option's number, name and mandatory-message flag into a view object, keeping the
     * original order.
     */
    private List<DecisionOptionVO> cast2DecisionOptionVOList(List<DecisionOption> decisionOptions) {
        return decisionOptions.stream().map(e -> {
            return DecisionOptionVO.of(e.getNumber(), e.getName(), e.isAuditMessageMustInput());
        }).collect(Collectors.toList());
    }

    /**
     * Runs for every converted row. Only the process initiator can withdraw, judged by comparing
     * the initiator id with the current user id; an unknown initiator gives false.
     */
    private boolean canWithdraw(ApprovalRecord record) {

        ProcessInitiator processInitiator = WfProcessRequestContext.get().getProcessInitiatorByProcInstId(record.getProcInstId());

        if (Objects.isNull(processInitiator)) {
            return false;
        }

        Long startId = processInitiator.getId();
        boolean isInitiator = startId.longValue() == RequestContext.get().getCurrUserId();
        return canWithdraw(isInitiator, record);
    }

    /**
     * The workflow service reports any blocking reasons under "errorInfo". collections4 isEmpty
     * treats a missing list the same as an empty one, so both allow withdrawal.
     */
    private boolean canWithdraw(boolean isInitiator, ApprovalRecord record) {
        if (isInitiator) {
            Long procInstId = record.getProcInstId();
            Map<String, List<String>> canWithdrawMap = NoCodeWorkflowServiceHelper.canWithdrawByProcessInstanceId(procInstId);
            List<String> errorInfos = canWithdrawMap.get("errorInfo");
            return CollectionUtils.isEmpty(errorInfos);
        }

        return false;
    }

    /**
     * True only for an audit node in the willApproval state when the current user is one of its
     * approvers.
     */
    private boolean canHandle(ApprovalRecord record) {
        return canHandleInternal(record,
                e -> WfNodeEnum.NoCodeWfNodeAudit.toString().equals(record.getNodeType()) && Objects
                        .equals(record.getHandleState(),
                                WfTaskHandleResultEnum.willApproval.toString()));
    }

    /**
     * When the record can be handled, it walks up parent ids from the record's node and collects
     * the nodes the task may be rejected back to. It skips the record's own node and adds audit
     * nodes. It adds the first user-input node and then stops, and it also stops at
     * terminate-class nodes or when a parent cannot be found. Example: Input A, Audit B, Audit C
     * (current) gives [B, A].
     */
    private void getDisAllowList(ApprovalRecord record) {
        if (!record.isCanHandle()) {
            // 不可处理时, 可驳回节点列表为空
            record.setDisAllowNodeList(Collections.emptyList());
            return;
        }

        Long procDefId = record.getProcDefId();
        ProcessDefinitionInfo processDefinitionInfo = WfProcessRequestContext.get().getProcessDefinitionInfoByProcDefId(procDefId);
        // This metadata is deserialized from the process definition's JSON data instead of coming
        // from getNoCodeWfMetaDataByProcDefId.
        Map<String, Object> loadModel =
                SerializationUtils.fromJsonString(processDefinitionInfo.getData(), Map.class);

        NoCodeWfMetaData noCodeWfMetaData = NoCodeWfMetaHelper.deserializeFromMap(loadModel, null);
        List<NoCodeWfNode> nodes = noCodeWfMetaData.getNodes();

        String id = record.getNodeId();
        List<Map<String, Object>> ret = new ArrayList<>();
        // 沿父节点逐级向上查找可驳回的审批节点, 直到遇到人工填写节点或终止类节点为止

        while (id != null) {
            String finalId = id;
            // A node is matched by exact id equality; the first match wins when ids repeat.
            Optional<NoCodeWfNode> node = nodes.stream().filter(s -> s.getId().equals(finalId)).findFirst();
            if (!node.isPresent()) {
                break;
            }

            NoCodeWfNode n = node.get();
            id = n.getParentId();

            // 如果找到的某一个节点不是审批节点, 而是提交人工节点: 则break
            // 如果找到的某一个节点是选中节点, 则continue
            if (n.getId().equals(record.getNodeId())) {
                continue;
            }

            if (n instanceof NoCodeWfNodeUserInput) {
                ret.add(Maps.of("nodeId", n.getId(), "name", n.getName()));
                break;
            }

            if (WfProcessUtils.terminate.contains(n.getClass())) {
                break;
            }

            if (n instanceof NoCodeWfNodeAudit) {
                // 从这里到 下一个 NodeInput 都可以驳回
                ret.add(Maps.of("nodeId", n.getId(), "name", n.getName()));
                continue;
            }
        }

        record.setDisAllowNodeList(ret);
        // A reject-back option is offered only when at least one target node was collected.
        record.setCanDisallow(!ret.isEmpty());
    }

    /**
     * End rows always show a fixed "流程结束" label, the same one the synthetic end entry uses; every
     * other row takes the logged activity name.
     */
    private String getNodeName(WfNodeEnum wfNodeEnum, DynamicObject sourceRecord) {
        if (wfNodeEnum == WfNodeEnum.NoCodeWfNodeEnd) {
            return "流程结束";
        }
        return sourceRecord.getString("activityName");
    }

    private String getNodeTypeName(WfNodeEnum wfNodeEnum) {
        return wfNodeEnum.getName();
    }

    /**
     * 是否可以填写/查看单据
     */
    private boolean canInputOrView(ApprovalRecord record) {
        return canHandleInternal(record,
                e -> WfNodeEnum.NoCodeWfNodeUserInput.toString().equals(record.getNodeType())
                        && Objects.equals(record.getHandleState(),
                        WfTaskHandleResultEnum.willHandled.toString()));
    }

    /**
     * 是否可以处理任务
     */
    private boolean canHandleInternal(ApprovalRecord record,
            Predicate<ApprovalRecord> predicate) {
        List<String> handleIds = record.getApproverInfos().stream().map(ApproverInfo::getHandlerId)
                .collect(Collectors.toList());
        long currentUserId = RequestContext.get().getCurrUserId();

        return handleIds.contains(currentUserId + "") && predicate.test(record);
    }

    /**
     * Maps the log category to a node type. Automatic micro-service tasks are narrowed further by
     * the activity id suffix, and any unknown category falls back to a metadata lookup.
     */
    private WfNodeEnum getNodeType(DynamicObject sourceRecord) {
        String category = sourceRecord.getString("category");
        String activityId = sourceRecord.getString("activityId");
        WfNodeEnum nodeTypeEnum;
        switch (category){
            case "AuditTask":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeAudit;
                break;
            case "UserTask":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeUserInput;
                break;
            case "StartSignalEvent":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeStart;
                break;
            case "EndNoneEvent":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeEnd;
                break;
            case "NotifyTask":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeNotify;
                break;
            case "JudgeTask":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeJudge;
                break;
            case "AutoMicroServiceTask":
                nodeTypeEnum = handleAutoMicroServiceTaskCategory(activityId, sourceRecord);
                break;
            default:
                nodeTypeEnum = getNodeTypeDeprecated(sourceRecord);
        }
        return nodeTypeEnum;
    }

    /**
     * A suffix that parses to an unknown name, or to an empty string, falls back to the metadata
     * lookup.
     */
    private WfNodeEnum handleAutoMicroServiceTaskCategory(String activityId, DynamicObject sourceRecord) {
        String subCategory = parseSubCategory(activityId);
        WfNodeEnum nodeTypeEnum;
        switch (subCategory){
            case "CalculateAutoTask":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeCalculate;
                break;
            case "UpdateBillAutoTask":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeUpdateBill;
                break;
            case "QueryDataAutoTask":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeQueryData;
                break;
            case "NewBillAutoTask":
                nodeTypeEnum = WfNodeEnum.NoCodeWfNodeNewBill;
                break;
            default :
                nodeTypeEnum = getNodeTypeDeprecated(sourceRecord);
        }
        return nodeTypeEnum;
    }


    @Deprecated
    private WfNodeEnum getNodeTypeDeprecated(DynamicObject sourceRecord) {

        long procDefId = sourceRecord.getLong("procDefId");
        String activityId = sourceRecord.getString("activityId");
        NoCodeWfMetaData noCodeWfMetaData = WfProcessRequestContext.get().getNoCodeWfMetaDataByProcDefId(procDefId);

        if (Objects.isNull(noCodeWfMetaData)) {
            throw new RestApiException("获取流程元数据失败");
        }

        return WfNodeEnum.valueOf(noCodeWfMetaData.getNodes().stream().filter(
                e -> Objects.equals(activityId, e.getId())).map(e -> e.getClass().getSimpleName()).findFirst().orElse(""));
    }

    /**
     * 获取符合流程引擎规范的元数据id, 如 XXX_xxxTask1 中的task type
     */
    @NotNull
    private String parseSubCategory(String activityId) {
        int lastUnderlineIndex = activityId.lastIndexOf("_");
        activityId = activityId.substring(lastUnderlineIndex + 1);
        Matcher matcher = CAPTURE_SUB_CATEGORY.matcher(activityId);

        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Start rows take the single starter from dedicated fields. Other rows pair three
     * comma-separated strings by position, so "1,2", "A,B" and "a.png,b.png" give two approvers.
     * The name and avatar strings must split into at least as many parts as the ids; String.split
     * also drops trailing empty parts.
     */
    private List<ApproverInfo> getApproverInfos(DynamicObject sourceRecord, WfNodeEnum nodeType) {
        if (nodeType == WfNodeEnum.NoCodeWfNodeStart) {
            return getStarterInfo(sourceRecord);
        }
        // 获取处理人信息
        String assigneeId = sourceRecord.getString("assigneeId");
        String assignee = sourceRecord.getString("assignee");
        String assigneeAvatar = sourceRecord.getString("assigneeAvatar");

        // A blank assignee id yields no approvers, which also makes canHandleInternal false for
        // every user.
        if (StringUtils.isBlank(assigneeId)) {
            return new ArrayList<>(0);
        }

        String[] assigneeIdArray = assigneeId.split(",");
        String[] assigneeArray = assignee.split(",");
        String[] assigneeAvatarArray = assigneeAvatar.split(",");

        List<ApproverInfo> approverInfos = new ArrayList<>(assigneeIdArray.length);
        for (int i = 0; i < assigneeIdArray.length; i++) {
            String id = assigneeIdArray[i];
            String name = assigneeArray[i];
            String avatar = assigneeAvatarArray[i];

            ApproverInfo approverInfo = new ApproverInfo(id, name, avatar);
            approverInfos.add(approverInfo);
        }

        return approverInfos;
    }

    /**
     * Always returns a one-element list built from the starter id, name and avatar, even when
     * those fields are empty.
     */
    private List<ApproverInfo> getStarterInfo(DynamicObject sourceRecord) {
        String startId = sourceRecord.getString("startId");
        String startName = sourceRecord.getString("startName");
        String startAvatar = sourceRecord.getString("startAvatar");

        List<ApproverInfo> approverInfos = new ArrayList<>(1);
        ApproverInfo approverInfo = new ApproverInfo(startId, startName, startAvatar);
        approverInfos.add(approverInfo);

        return approverInfos;
    }

    /**
     * Pending states (willApproval or willHandled, compared case-insensitively) have no handle
     * time yet. Every other row uses its creation date.
     */
    @Nullable
    private Date getHandleTime(DynamicObject sourceRecord) {
        String handleState = sourceRecord.getString("handleState");
        Date createDate;
        if (handleState.equalsIgnoreCase(WfTaskHandleResultEnum.willApproval.toString())
                || handleState.equalsIgnoreCase(WfTaskHandleResultEnum.willHandled.toString())) {
            createDate = null;
        } else {
            createDate = sourceRecord.getDate("createDate");
        }
        return createDate;
    }

    /**
     * End rows get no message, and audit and user-input rows show the approver's opinion. Notify
     * rows read "fail" in the opinion as an abnormal stop, while other automatic nodes report one
     * when errorMessage is non-blank. Otherwise the message is "完成".
     */
    private String getMessage(DynamicObject sourceRecord, WfNodeEnum nodeType) {
        String opinion = sourceRecord.getString("opinion");

        if (nodeType == WfNodeEnum.NoCodeWfNodeEnd) {
            return "";
        } else if (nodeType == WfNodeEnum.NoCodeWfNodeAudit
                || nodeType == WfNodeEnum.NoCodeWfNodeUserInput) {
            return opinion;
        } else if (nodeType == WfNodeEnum.NoCodeWfNodeNotify) {
            if ("fail".equalsIgnoreCase(opinion)) {
                return WfTaskHandleResultEnum.exception_terminate.getDesc();
            }
            return "完成";
        } else {
            String errorMessage = sourceRecord.getString("errorMessage");
            if (StringUtils.isNotBlank(errorMessage)) {
                return WfTaskHandleResultEnum.exception_terminate.getDesc();
            }
            return "完成";
        }
    }

    /**
     * Starts from the raw logged state. Start, end and notify rows return early, so the dismissed
     * remap and the resultName override never apply to them. The method returns null only for
     * notify rows with a blank opinion.
     */
    @Nullable
    private Map<String, String> getHandleStateMap(String businessKey, long procInstId,
            WfNodeEnum nodeType, String errMsg, String handleState, String opinion,DynamicObject sourceRecord) {
        Map<String, String> handleStateMap = new HashMap<>(2);
        handleStateMap.put(HANDLE_STATE, handleState);
        String resultName = "";
        // resultName is read only when the row carries that property; otherwise it stays empty and
        // no override happens.
        if(sourceRecord.containsProperty("resultName")){
            resultName = sourceRecord.getString("resultName");
        }

        if (nodeType == WfNodeEnum.NoCodeWfNodeStart) {
            handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.launch.toString());
            handleStateMap.put(HANDLE_STATE_DESC, WfTaskHandleResultEnum.launch.getDesc());
            return handleStateMap;
        } else if (nodeType == WfNodeEnum.NoCodeWfNodeEnd) {
            WfTaskHandleResultEnum endNodeHandleState =
                    getEndNodeHandleState(businessKey, procInstId);
            handleStateMap.put(HANDLE_STATE, endNodeHandleState.toString());
            handleStateMap.put(HANDLE_STATE_DESC, endNodeHandleState.getDesc());
            return handleStateMap;
        } else if (nodeType == WfNodeEnum.NoCodeWfNodeNotify) {
            if (StringUtils.isBlank(opinion)) {
                return null;
            }
            WfTaskHandleResultEnum resultEnum = WfTaskHandleResultEnum.done;
            if ("fail".equalsIgnoreCase(opinion)) {
                resultEnum = WfTaskHandleResultEnum.exception_terminate;
            }
            handleStateMap.put(HANDLE_STATE, resultEnum.toString());
            handleStateMap.put(HANDLE_STATE_DESC, resultEnum.getDesc());
            return handleStateMap;
        } else if (nodeType == WfNodeEnum.NoCodeWfNodeAudit
                || nodeType == WfNodeEnum.NoCodeWfNodeUserInput) {
            // Audit and user-input rows keep their raw state unless an error message is present.
            if (StringUtils.isNotEmpty(errMsg)) {
                handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.exception_terminate.toString());
            }
        } else if (StringUtils.isNotEmpty(errMsg)) {
            handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.exception_terminate.toString());
        } else {
            handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.done.toString());
        }

        // 被驳回的节点重新置为待审批/待处理状态
        if (WfTaskHandleResultEnum.dismissed.toString().equalsIgnoreCase(handleState)) {
            if (nodeType == WfNodeEnum.NoCodeWfNodeAudit) {
                handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.willApproval.toString());
            } else if (nodeType == WfNodeEnum.NoCodeWfNodeUserInput) {
                handleStateMap.put(HANDLE_STATE, WfTaskHandleResultEnum.willHandled.toString());
            }
        }

        // The description always follows the final state chosen above, not the raw logged one.
        handleStateMap.put(HANDLE_STATE_DESC,
                WfTaskHandleResultEnum.getHandleStateDesc(handleStateMap.get(HANDLE_STATE)));
        // For audit rows, a non-blank resultName replaces the generic description.
        if (nodeType == WfNodeEnum.NoCodeWfNodeAudit ) {
        	if (StringUtils.isNotBlank(resultName)) {
        		handleStateMap.put(HANDLE_STATE_DESC, resultName);
            }
        }
        
        return handleStateMap;
    }

}
