// Stand-in for the platform's kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper: a small in-memory workflow
// engine for no-code processes (models, instances, tasks and their log), only as much as the module's calls need.
package kd.bos.servicehelper.workflow;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.nocode.constant.WfConsts.WfLockStatusEnum;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.constant.WfTaskHandleResultEnum;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.exception.WFTaskException;
import standin.Store;

/**
 * A model's data is its process metadata (see NoCodeWfMetaHelper); the definition of a model has the model's id.
 * From the start node an instance follows the nodes whose parentId is the node before; audit and user-input nodes
 * wait as tasks of their users (any one of them handles it), the end node (or no next node) finishes the instance.
 * The record carries the lock status while its instance runs. Instances and tasks are numbered by the engine.
 */
public final class NoCodeWorkflowServiceHelper {

    private static final Map<Long, ProcessModel> MODELS = new LinkedHashMap<>();

    private static final Map<Long, Instance> INSTANCES = new LinkedHashMap<>();

    private static final Map<Long, Task> TASKS = new LinkedHashMap<>();

    private static final DynamicObjectType ROW_TYPE = new DynamicObjectType("wf_row");

    private static final long FIRST_ID = 800000L;

    private static long lastId = FIRST_ID;

    private static long lastTime;

    static {
        Store.onReset(NoCodeWorkflowServiceHelper::clear);
    }

    private NoCodeWorkflowServiceHelper() {
    }

    private static synchronized void clear() {
        MODELS.clear();
        INSTANCES.clear();
        TASKS.clear();
        lastId = FIRST_ID;
    }

    /** Keeps a process model (the seed's "processes" are saved here); a model without an id gets one. */
    public static synchronized Long saveProcess(ProcessModel model) {
        if (model.getId() == null) {
            model.setId(Store.newId());
        }
        Store.seen(model.getId());
        MODELS.put(model.getId(), model);
        return model.getId();
    }

    /** Starts the model on the record unless it already runs there. */
    public static synchronized void tryTriggerProcess(Long modelId, String businessKey, String triggerMode) {
        ProcessModel model = MODELS.get(modelId);
        if (model == null) {
            throw new KDBizException("流程不存在：" + modelId);
        }
        if (Store.find(model.getEntityId(), businessKey) == null) {
            throw new KDBizException("单据不存在：" + businessKey);
        }
        String key = String.valueOf(Store.key(model.getEntityId(), businessKey));
        if (instances(i -> i.running() && i.model == model && i.businessKey.equals(key)).findAny().isPresent()) {
            return;
        }
        Instance instance = new Instance(model, key, RequestContext.get().getCurrUserId());
        INSTANCES.put(instance.id, instance);
        lock(instance, WfLockStatusEnum.LOCKED);
        advance(instance, NoCodeWfMetaHelper.getStartNode(instance.metaData), instance.starterId);
    }

    /** Handles a task: Consent, Reject (to the node of variable nextNodeId), Terminate or handle. */
    public static synchronized void completeTask(Long taskId, long userId, String code, String message,
                                                 Map<String, Object> variables) {
        Task task = TASKS.get(taskId);
        if (task == null || !task.assignees.contains(userId)) {
            throw taskError("bos.wf.task.taskNotFound", "任务不存在或您不是任务的处理人");
        }
        if (task.endTime != null) {
            throw taskError("bos.wf.task.taskCompleted", "任务已处理");
        }
        WfTaskActionEnum action = Stream.of(WfTaskActionEnum.values()).filter(a -> a.toString().equals(code))
            .findFirst().orElseThrow(() -> taskError("bos.wf.task.invalidAction", "不支持的处理：" + code));
        DecisionOption option = task.node instanceof NoCodeWfNodeAudit ? ((NoCodeWfNodeAudit) task.node)
            .getDecisionOptions().stream().filter(o -> code.equals(o.getNumber())).findFirst().orElse(null) : null;
        if (option != null && option.isAuditMessageMustInput() && (message == null || message.trim().isEmpty())) {
            throw taskError("bos.wf.task.auditMessageMustInput", "请填写审批意见");
        }
        NoCodeWfNode target = action == WfTaskActionEnum.Reject ? rejectTarget(task, variables.get("nextNodeId"))
            : null;
        if (action == WfTaskActionEnum.Reject && target == null) {
            throw taskError("bos.wf.task.rejectNodeInvalid", "不能驳回到节点：" + variables.get("nextNodeId"));
        }
        task.endTime = now();
        task.handlerId = userId;
        task.opinion = message;
        task.resultNumber = code;
        task.resultName = option == null ? action.getName() : option.getName();
        task.state = action == WfTaskActionEnum.Terminate ? WfTaskHandleResultEnum.terminate.toString()
            : WfTaskHandleResultEnum.done.toString();
        if (action == WfTaskActionEnum.Terminate) {
            finish(task.instance, WfProcessStatusEnum.AUDIT_ABORT, null);
        } else if (action == WfTaskActionEnum.Reject) {
            open(task.instance, target, userId, WfTaskHandleResultEnum.dismissed);
        } else {
            advance(task.instance, task.node, userId);
        }
    }

    public static synchronized void withdrawByProcessInstanceId(long procInstId) {
        Instance instance = INSTANCES.get(procInstId);
        if (instance == null || !instance.running()) {
            throw new KDException(new ErrorCode("bos.wf.canNotWithdraw", "撤回失败：找不到对应流程实例" + procInstId));
        }
        finish(instance, WfProcessStatusEnum.SUBMIT_WITHDRAW, WfTaskHandleResultEnum.withdraw);
    }

    /** {"errorInfo": [why the instance cannot be withdrawn]}. */
    public static synchronized Map<String, List<String>> canWithdrawByProcessInstanceId(Long procInstId) {
        List<String> errors = new ArrayList<>();
        if (!inProcessByProcessInstanceId(procInstId)) {
            errors.add("流程已结束，不能撤回");
        }
        return Collections.singletonMap("errorInfo", errors);
    }

    public static synchronized boolean inProcessByProcessInstanceId(Long procInstId) {
        Instance instance = INSTANCES.get(procInstId);
        return instance != null && instance.running();
    }

    public static synchronized ProcessDefinitionInfo getProcessDefinitionInfoByProcDefId(Long procDefId) {
        ProcessModel model = MODELS.get(procDefId);
        return model == null ? null : new ProcessDefinitionInfo(model.getId(), model.getEntityId(), model.getData());
    }

    public static synchronized ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(Long procInstId) {
        Instance instance = INSTANCES.get(procInstId);
        return instance == null ? null : getProcessDefinitionInfoByProcDefId(instance.model.getId());
    }

    public static synchronized ProcessInitiator getProcessInitiatorByProcInstId(Long procInstId) {
        Instance instance = INSTANCES.get(procInstId);
        return instance == null ? null
            : new ProcessInitiator(instance.starterId, new LocaleString(userName(instance.starterId)), instance.startTime);
    }

    /** The WfProcessStatusEnum id of how the instance ended; null while it runs. */
    public static synchronized String getProcessInstanceEndType(Long procInstId) {
        Instance instance = INSTANCES.get(procInstId);
        return instance == null ? null : instance.endType;
    }

    /** The log of every task on the record, oldest first. */
    public static synchronized DynamicObjectCollection getNoCodeFlowApprovalRecordsFromDetailLog(String businessKey,
                                                                                                 String entityNumber) {
        return rows(tasks(t -> t.instance.model.getEntityId().equals(entityNumber)
            && t.instance.businessKey.equals(businessKey)), Comparator.comparing(t -> t.id), 0, -1);
    }

    /** Counts of the boxes toHandle, handled, toApply and applyed. */
    public static synchronized long getNoCodeFlowTaskCountByType(String uid, String type) {
        long user = Long.parseLong(uid);
        switch (type) {
            case "toHandle":
                return tasks(toHandle(user)).count();
            case "handled":
                return tasks(t -> Long.valueOf(user).equals(t.handlerId)).count();
            case "toApply":
                return instances(i -> i.starterId == user && i.running()).count();
            case "applyed":
                return instances(i -> i.starterId == user && !i.running()).count();
            default:
                return 0;
        }
    }

    public static synchronized DynamicObjectCollection getNoCodeFlowToHandleTasksByUserId(int start, int size,
                                                                                          String uid) {
        return rows(tasks(toHandle(Long.parseLong(uid))), (a, b) -> b.createDate.compareTo(a.createDate), start, size);
    }

    public static synchronized DynamicObjectCollection getNoCodeFlowHandledTasksByUserId(int start, int size,
                                                                                         String uid,
                                                                                         Map<String, Object> filter) {
        Long user = Long.valueOf(uid);
        return rows(tasks(t -> user.equals(t.handlerId)), (a, b) -> b.endTime.compareTo(a.endTime), start, size);
    }

    public static synchronized DynamicObjectCollection getNoCodeFlowInProcessApply(int start, int size, String uid,
                                                                                   Map<String, Object> filter) {
        long user = Long.parseLong(uid);
        return applyRows(instances(i -> i.starterId == user && i.running()), start, size);
    }

    public static synchronized DynamicObjectCollection getNoCodeFlowApplyedProcess(long uid, int start, int size,
                                                                                   String unusedA, String unusedB,
                                                                                   Map<String, Object> filter) {
        return applyRows(instances(i -> i.starterId == uid && !i.running()), start, size);
    }

    private static Predicate<Task> toHandle(long user) {
        return t -> t.endTime == null && t.assignees.contains(user);
    }

    private static Stream<Task> tasks(Predicate<Task> filter) {
        return TASKS.values().stream().filter(filter);
    }

    private static Stream<Instance> instances(Predicate<Instance> filter) {
        return INSTANCES.values().stream().filter(filter);
    }

    /** Goes on from a node to the next task node, or finishes at the end. */
    private static void advance(Instance instance, NoCodeWfNode from, long senderId) {
        NoCodeWfNode next = from;
        do {
            String id = next.getId();
            next = instance.metaData.getNodes().stream().filter(n -> id.equals(n.getParentId())).findFirst()
                .orElse(null);
        } while (next != null && !(next instanceof NoCodeWfNodeAudit || next instanceof NoCodeWfNodeUserInput
            || next instanceof NoCodeWfNodeEnd));
        if (next == null || next instanceof NoCodeWfNodeEnd) {
            finish(instance, WfProcessStatusEnum.NORMAL, null);
        } else {
            open(instance, next, senderId, next instanceof NoCodeWfNodeAudit ? WfTaskHandleResultEnum.willApproval
                : WfTaskHandleResultEnum.willHandled);
        }
    }

    private static void open(Instance instance, NoCodeWfNode node, long senderId, WfTaskHandleResultEnum state) {
        Task task = new Task(instance, node, senderId);
        task.state = state.toString();
        TASKS.put(task.id, task);
    }

    /** An audit or user-input node before the task's node, not past a user-input node or the start. */
    private static NoCodeWfNode rejectTarget(Task task, Object nodeId) {
        for (NoCodeWfNode node = parent(task.instance, task.node); node != null
            && !WfProcessUtils.terminate.contains(node.getClass()); node = parent(task.instance, node)) {
            if ((node instanceof NoCodeWfNodeAudit || node instanceof NoCodeWfNodeUserInput)
                && node.getId().equals(nodeId)) {
                return node;
            }
            if (node instanceof NoCodeWfNodeUserInput) {
                break;
            }
        }
        return null;
    }

    private static NoCodeWfNode parent(Instance instance, NoCodeWfNode node) {
        return instance.metaData.getNodes().stream().filter(n -> n.getId().equals(node.getParentId())).findFirst()
            .orElse(null);
    }

    /** Ends the instance; its open tasks end in the given state, and the record is unlocked. */
    private static void finish(Instance instance, WfProcessStatusEnum status, WfTaskHandleResultEnum openState) {
        instance.endTime = now();
        instance.endType = status.getId();
        tasks(t -> t.instance == instance && t.endTime == null).forEach(t -> {
            t.endTime = instance.endTime;
            t.state = openState == null ? t.state : openState.toString();
        });
        lock(instance, WfLockStatusEnum.UNLOCK);
    }

    private static void lock(Instance instance, WfLockStatusEnum status) {
        DynamicObject record = Store.find(instance.model.getEntityId(), instance.businessKey);
        if (record != null && record.getDataEntityType().getProperty(WfLockStatusEnum.LOCK_STATUS_KEY) != null) {
            record.set(WfLockStatusEnum.LOCK_STATUS_KEY, status.getCode());
        }
    }

    private static WFTaskException taskError(String code, String message) {
        return new WFTaskException(new ErrorCode(code, message));
    }

    /** Strictly increasing times, so that what happened later sorts later. */
    private static Timestamp now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Timestamp(lastTime);
    }

    private static String userName(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null ? String.valueOf(userId) : user.getString("name");
    }

    private static String avatar(long userId) {
        return UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true).get(userId);
    }

    private static String join(List<Long> users, Function<Long, String> part) {
        return users.stream().map(part).collect(Collectors.joining(","));
    }

    private static <T> DynamicObjectCollection page(Stream<T> items, Comparator<T> order, int start, int size,
                                                    Function<T, DynamicObject> toRow) {
        Stream<T> sorted = items.sorted(order).skip(Math.max(start, 0));
        List<DynamicObject> rows = (size < 0 ? sorted : sorted.limit(size)).map(toRow).collect(Collectors.toList());
        return new DynamicObjectCollection(ROW_TYPE, null, rows);
    }

    private static DynamicObjectCollection rows(Stream<Task> tasks, Comparator<Task> order, int start, int size) {
        return page(tasks, order, start, size, NoCodeWorkflowServiceHelper::taskRow);
    }

    private static DynamicObjectCollection applyRows(Stream<Instance> instances, int start, int size) {
        return page(instances, (a, b) -> b.startTime.compareTo(a.startTime), start, size,
            NoCodeWorkflowServiceHelper::instanceRow);
    }

    /** The fields every row of an instance carries. */
    private static DynamicObject instanceFields(Instance instance) {
        DynamicObject row = new DynamicObject(ROW_TYPE);
        row.set("procInstId", instance.id);
        row.set("procDefId", instance.model.getId());
        row.set("procDefName", instance.model.getName());
        row.set("processName", instance.model.getName());
        row.set("entityNumber", instance.model.getEntityId());
        row.set("entityName", Store.type(instance.model.getEntityId()).getDisplayName().getLocaleValue());
        row.set("businessKey", instance.businessKey);
        row.set("startUserId", String.valueOf(instance.starterId));
        row.set("startId", String.valueOf(instance.starterId));
        row.set("startName", userName(instance.starterId));
        row.set("startUserImgUrl", avatar(instance.starterId));
        row.set("startAvatar", avatar(instance.starterId));
        row.set("endType", instance.endType);
        return row;
    }

    /** A task as the log and the task boxes show it. */
    private static DynamicObject taskRow(Task task) {
        Instance instance = task.instance;
        DynamicObject row = instanceFields(instance);
        row.set("id", task.id);
        row.set("taskId", task.id);
        row.set("activityId", task.node.getId());
        row.set("activityName", task.node.getName());
        row.set("category", task.node instanceof NoCodeWfNodeAudit ? "AuditTask" : "UserTask");
        row.set("handleState", task.state);
        row.set("createDate", task.endTime == null ? task.createDate : task.endTime);
        row.set("endTime", task.endTime);
        row.set("subject", userName(instance.starterId) + "发起的" + instance.model.getName());
        row.set("senderName", userName(task.senderId));
        row.set("nodeEntityNumber", instance.model.getEntityId());
        row.set("nodeBusinessKey", instance.businessKey);
        List<Long> users = task.handlerId == null ? task.assignees : Collections.singletonList(task.handlerId);
        row.set("assigneeId", join(users, String::valueOf));
        row.set("assignee", join(users, NoCodeWorkflowServiceHelper::userName));
        row.set("assigneeAvatar", join(users, NoCodeWorkflowServiceHelper::avatar));
        row.set("opinion", task.opinion);
        row.set("errorMessage", "");
        row.set("channel", "");
        row.set("messageId", 0L);
        row.set("resultNumber", task.resultNumber);
        row.set("resultName", task.resultName);
        List<Long> present = tasks(t -> t.instance == instance && t.endTime == null)
            .flatMap(t -> t.assignees.stream()).collect(Collectors.toList());
        row.set("presentAssignee", present.isEmpty() ? ""
            : join(present, String::valueOf) + "|" + join(present, NoCodeWorkflowServiceHelper::userName));
        return row;
    }

    /** An instance as the boxes of its initiator show it, with its open task if it runs. */
    private static DynamicObject instanceRow(Instance instance) {
        DynamicObject row = instanceFields(instance);
        row.set("id", instance.id);
        row.set("createDate", instance.startTime);
        row.set("endTime", instance.endTime);
        Task open = tasks(t -> t.instance == instance && t.endTime == null).findFirst().orElse(null);
        Timestamp last = instance.endTime;
        if (open != null) {
            last = open.createDate;
            row.set("activityId", open.node.getId());
            row.set("activityName", open.node.getName());
            row.set("category", open.node instanceof NoCodeWfNodeAudit ? "AuditTask" : "UserTask");
            row.set("activityUserId", join(open.assignees, String::valueOf));
            row.set("activityUserName", join(open.assignees, NoCodeWorkflowServiceHelper::userName));
            row.set("activityUserImgUrl", join(open.assignees, NoCodeWorkflowServiceHelper::avatar));
        }
        row.set("handleTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(last));
        return row;
    }

    private static final class Instance {

        final long id = ++lastId;

        final ProcessModel model;

        final NoCodeWfMetaData metaData;

        final String businessKey;

        final long starterId;

        final Timestamp startTime = now();

        Timestamp endTime;

        String endType;

        @SuppressWarnings("unchecked")
        Instance(ProcessModel model, String businessKey, long starterId) {
            this.model = model;
            this.metaData = NoCodeWfMetaHelper.deserializeFromMap(SerializationUtils.fromJsonString(model.getData(),
                Map.class), null);
            this.businessKey = businessKey;
            this.starterId = starterId;
        }

        boolean running() {
            return endTime == null;
        }
    }

    private static final class Task {

        final long id = ++lastId;

        final Instance instance;

        final NoCodeWfNode node;

        final List<Long> assignees;

        final long senderId;

        final Timestamp createDate = now();

        String state;

        Timestamp endTime;

        Long handlerId;

        String resultNumber;

        String resultName;

        String opinion;

        Task(Instance instance, NoCodeWfNode node, long senderId) {
            this.instance = instance;
            this.node = node;
            this.senderId = senderId;
            List<String> users = node instanceof NoCodeWfNodeAudit ? ((NoCodeWfNodeAudit) node).getAuditUser()
                .getPerson() : ((NoCodeWfNodeUserInput) node).getInputUser().getPerson();
            this.assignees = users.stream().map(Long::valueOf).collect(Collectors.toList());
        }
    }
}
