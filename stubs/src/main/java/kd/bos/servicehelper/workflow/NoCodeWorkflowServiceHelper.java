// Stand-in for the platform's kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper: a small workflow engine for
// no-code processes (definitions, instances, tasks and their log), only as much as the module's calls need.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.api.model.ProcessModel;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
import kd.bos.metadata.dao.MetadataDao;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.workflow.api.model.ProcessInitiator;
import kd.bos.workflow.exception.WFTaskException;
import standin.Store;

/**
 * Definitions are the rows of wf_processdefinition (name, entityid: the form, data: the process metadata, see
 * NoCodeWfMetaHelper); a model id is the id of its definition. Instances are rows of wf_hiprocinst; tasks and their
 * log are kept here. From the start node an instance follows the node whose parentId is the node before; audit and
 * user-input nodes wait as tasks of their users (any one of them handles it); the end node (or no next node)
 * finishes the instance. The record carries the lock status while its instance runs. Instances and tasks are
 * numbered by the engine.
 */
public final class NoCodeWorkflowServiceHelper {

    private static final String DEFINITION = "wf_processdefinition";

    private static final String INSTANCE = "wf_hiprocinst";

    private static final String DEFAULT_AVATAR = "/images/pc/emotion/default_person.png";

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
        TASKS.clear();
        lastId = FIRST_ID;
    }

    /** Starts the model on the record unless it already runs there. */
    public static synchronized void tryTriggerProcess(Long modelId, String businessKey, String triggerMode) {
        DynamicObject definition = Store.find(DEFINITION, modelId);
        if (definition == null) {
            throw new KDBizException("流程不存在：" + modelId);
        }
        String entity = definition.getString("entityid");
        if (Store.find(entity, businessKey) == null) {
            throw new KDBizException("单据不存在：" + businessKey);
        }
        String key = String.valueOf(Store.key(entity, businessKey));
        if (instances(i -> running(i) && modelId.equals(i.get("procdefid")) && key.equals(i.getString("businesskey")))
            .findAny().isPresent()) {
            return;
        }
        DynamicObject instance = new DynamicObject(Store.type(INSTANCE));
        instance.set("id", ++lastId);
        instance.set("procdefid", modelId);
        instance.set("businesskey", key);
        instance.set("startuserid", RequestContext.get().getCurrUserId());
        instance.set("starttime", now());
        Store.table(INSTANCE).put(instance.getPkValue(), instance);
        lock(instance, WfLockStatusEnum.LOCKED);
        NoCodeWfMetaData metaData = metaData(instance);
        advance(instance, NoCodeWfMetaHelper.getStartNode(metaData), instance.getLong("startuserid"));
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
        DynamicObject instance = instance(task.instanceId);
        NoCodeWfNode target = action == WfTaskActionEnum.Reject
            ? rejectTarget(metaData(instance), task.node, variables.get("nextNodeId")) : null;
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
            finish(instance, WfProcessStatusEnum.AUDIT_ABORT, null);
        } else if (action == WfTaskActionEnum.Reject) {
            open(instance, target, userId, WfTaskHandleResultEnum.dismissed);
        } else {
            advance(instance, task.node, userId);
        }
    }

    public static synchronized void withdrawByProcessInstanceId(long procInstId) {
        DynamicObject instance = instance(procInstId);
        if (instance == null || !running(instance)) {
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
        DynamicObject instance = instance(procInstId);
        return instance != null && running(instance);
    }

    public static synchronized ProcessDefinitionInfo getProcessDefinitionInfoByProcDefId(Long procDefId) {
        DynamicObject definition = Store.find(DEFINITION, procDefId);
        if (definition == null) {
            return null;
        }
        ProcessDefinitionInfo info = new ProcessDefinitionInfo();
        info.setId((Long) definition.getPkValue());
        info.setEntityId(definition.getString("entityid"));
        info.setData(definition.getString("data"));
        return info;
    }

    /** The definition a process instance runs. */
    public static synchronized ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        DynamicObject instance = instance(procInstId);
        ProcessDefinitionInfo info = instance == null ? null : getProcessDefinitionInfoByProcDefId(instance.getLong(
            "procdefid"));
        if (info == null) {
            throw new KDBizException("流程实例不存在:" + procInstId);
        }
        return info;
    }

    public static synchronized ProcessInitiator getProcessInitiatorByProcInstId(Long procInstId) {
        DynamicObject instance = instance(procInstId);
        return instance == null ? null : new ProcessInitiator(instance.getLong("startuserid"),
            new LocaleString(userName(instance.getLong("startuserid"))), instance.getDate("starttime"));
    }

    /** The WfProcessStatusEnum id of how the instance ended; null while it runs. */
    public static synchronized String getProcessInstanceEndType(Long procInstId) {
        DynamicObject instance = instance(procInstId);
        return instance == null ? null : instance.getString("endtype");
    }

    /** The log of every task on the record, oldest first. */
    public static synchronized DynamicObjectCollection getNoCodeFlowApprovalRecordsFromDetailLog(String businessKey,
                                                                                                 String entityNumber) {
        return rows(tasks(t -> {
            DynamicObject instance = instance(t.instanceId);
            return entityNumber.equals(entity(instance)) && businessKey.equals(instance.getString("businesskey"));
        }), Comparator.comparing(t -> t.id), 0, -1);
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
                return instances(i -> i.getLong("startuserid") == user && running(i)).count();
            case "applyed":
                return instances(i -> i.getLong("startuserid") == user && !running(i)).count();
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
        return applyRows(instances(i -> i.getLong("startuserid") == user && running(i)), start, size);
    }

    public static synchronized DynamicObjectCollection getNoCodeFlowApplyedProcess(long uid, int start, int size,
                                                                                   String unusedA, String unusedB,
                                                                                   Map<String, Object> filter) {
        return applyRows(instances(i -> i.getLong("startuserid") == uid && !running(i)), start, size);
    }

    private static Predicate<Task> toHandle(long user) {
        return t -> t.endTime == null && t.assignees.contains(user);
    }

    private static Stream<Task> tasks(Predicate<Task> filter) {
        return TASKS.values().stream().filter(filter);
    }

    private static Stream<DynamicObject> instances(Predicate<DynamicObject> filter) {
        return Store.rows(INSTANCE).stream().filter(filter);
    }

    private static DynamicObject instance(Long procInstId) {
        return Store.find(INSTANCE, procInstId);
    }

    private static boolean running(DynamicObject instance) {
        return instance.get("endtime") == null;
    }

    private static DynamicObject definition(DynamicObject instance) {
        return Store.find(DEFINITION, instance.get("procdefid"));
    }

    private static String entity(DynamicObject instance) {
        return definition(instance).getString("entityid");
    }

    @SuppressWarnings("unchecked")
    private static NoCodeWfMetaData metaData(DynamicObject instance) {
        return NoCodeWfMetaHelper.deserializeFromMap(SerializationUtils.fromJsonString(definition(instance)
            .getString("data"), Map.class), null);
    }

    /** Goes on from a node to the next task node, or finishes at the end. */
    private static void advance(DynamicObject instance, NoCodeWfNode from, long senderId) {
        List<NoCodeWfNode> nodes = metaData(instance).getNodes();
        NoCodeWfNode next = from;
        do {
            String id = next.getId();
            next = nodes.stream().filter(n -> id.equals(n.getParentId())).findFirst().orElse(null);
        } while (next != null && !(next instanceof NoCodeWfNodeAudit || next instanceof NoCodeWfNodeUserInput
            || next instanceof NoCodeWfNodeEnd));
        if (next == null || next instanceof NoCodeWfNodeEnd) {
            finish(instance, WfProcessStatusEnum.NORMAL, null);
        } else {
            open(instance, next, senderId, next instanceof NoCodeWfNodeAudit ? WfTaskHandleResultEnum.willApproval
                : WfTaskHandleResultEnum.willHandled);
        }
    }

    private static void open(DynamicObject instance, NoCodeWfNode node, long senderId, WfTaskHandleResultEnum state) {
        Task task = new Task(instance.getLong("id"), node, senderId);
        task.state = state.toString();
        TASKS.put(task.id, task);
    }

    /** An audit or user-input node before the given one, not past a user-input node or the start. */
    private static NoCodeWfNode rejectTarget(NoCodeWfMetaData metaData, NoCodeWfNode from, Object nodeId) {
        for (NoCodeWfNode node = parent(metaData, from); node != null
            && !WfProcessUtils.terminate.contains(node.getClass()); node = parent(metaData, node)) {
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

    private static NoCodeWfNode parent(NoCodeWfMetaData metaData, NoCodeWfNode node) {
        return metaData.getNodes().stream().filter(n -> n.getId().equals(node.getParentId())).findFirst()
            .orElse(null);
    }

    /** Ends the instance; its open tasks end in the given state, and the record is unlocked. */
    private static void finish(DynamicObject instance, WfProcessStatusEnum status, WfTaskHandleResultEnum openState) {
        Timestamp end = now();
        instance.set("endtime", end);
        instance.set("endtype", status.getId());
        tasks(t -> t.instanceId == instance.getLong("id") && t.endTime == null).forEach(t -> {
            t.endTime = end;
            t.state = openState == null ? t.state : openState.toString();
        });
        lock(instance, WfLockStatusEnum.UNLOCK);
    }

    private static void lock(DynamicObject instance, WfLockStatusEnum status) {
        DynamicObject record = Store.find(entity(instance), instance.getString("businesskey"));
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

    /** The user's avatar, or the default one, so that the lists of several users stay parallel. */
    private static String avatar(long userId) {
        return UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true).getOrDefault(userId,
            DEFAULT_AVATAR);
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

    private static DynamicObjectCollection applyRows(Stream<DynamicObject> instances, int start, int size) {
        return page(instances, (a, b) -> b.getDate("starttime").compareTo(a.getDate("starttime")), start, size,
            NoCodeWorkflowServiceHelper::instanceRow);
    }

    /** The fields every row of an instance carries. */
    private static DynamicObject instanceFields(DynamicObject instance) {
        DynamicObject definition = definition(instance);
        long starter = instance.getLong("startuserid");
        DynamicObject row = new DynamicObject(ROW_TYPE);
        row.set("procInstId", instance.getPkValue());
        row.set("procDefId", definition.getPkValue());
        row.set("procDefName", definition.getString("name"));
        row.set("processName", definition.getString("name"));
        row.set("entityNumber", entity(instance));
        row.set("entityName", Store.type(entity(instance)).getDisplayName().getLocaleValue());
        row.set("businessKey", instance.getString("businesskey"));
        row.set("startUserId", String.valueOf(starter));
        row.set("startId", String.valueOf(starter));
        row.set("startName", userName(starter));
        row.set("startUserImgUrl", avatar(starter));
        row.set("startAvatar", avatar(starter));
        row.set("endType", instance.getString("endtype"));
        return row;
    }

    /** A task as the log and the task boxes show it. */
    private static DynamicObject taskRow(Task task) {
        DynamicObject instance = instance(task.instanceId);
        DynamicObject row = instanceFields(instance);
        row.set("id", task.id);
        row.set("taskId", task.id);
        row.set("activityId", task.node.getId());
        row.set("activityName", task.node.getName());
        row.set("category", task.node instanceof NoCodeWfNodeAudit ? "AuditTask" : "UserTask");
        row.set("handleState", task.state);
        row.set("createDate", task.endTime == null ? task.createDate : task.endTime);
        row.set("endTime", task.endTime);
        row.set("subject", row.getString("startName") + "发起的" + row.getString("processName"));
        row.set("senderName", userName(task.senderId));
        row.set("nodeEntityNumber", row.getString("entityNumber"));
        row.set("nodeBusinessKey", row.getString("businessKey"));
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
        List<Long> present = tasks(t -> t.instanceId == task.instanceId && t.endTime == null)
            .flatMap(t -> t.assignees.stream()).collect(Collectors.toList());
        row.set("presentAssignee", present.isEmpty() ? ""
            : join(present, String::valueOf) + "|" + join(present, NoCodeWorkflowServiceHelper::userName));
        return row;
    }

    /** An instance as the boxes of its initiator show it, with its open task if it runs. */
    private static DynamicObject instanceRow(DynamicObject instance) {
        DynamicObject row = instanceFields(instance);
        row.set("id", instance.getPkValue());
        row.set("createDate", instance.getDate("starttime"));
        row.set("endTime", instance.getDate("endtime"));
        Task open = tasks(t -> t.instanceId == instance.getLong("id") && t.endTime == null).findFirst().orElse(null);
        Date last = instance.getDate("endtime");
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

    private static final class Task {

        final long id = ++lastId;

        final long instanceId;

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

        Task(long instanceId, NoCodeWfNode node, long senderId) {
            this.instanceId = instanceId;
            this.node = node;
            this.senderId = senderId;
            List<String> users = node instanceof NoCodeWfNodeAudit ? ((NoCodeWfNodeAudit) node).getAuditUser()
                .getPerson() : ((NoCodeWfNodeUserInput) node).getInputUser().getPerson();
            this.assignees = users.stream().map(Long::valueOf).collect(Collectors.toList());
        }
    }

    private static final String TEMPLATE = "wf_processtemplate";

    /** The app a definition belongs to: its own, or (as seeded) the app of its form. */
    private static String appOf(DynamicObject definition) {
        String appId = definition.getString("appid");
        return appId != null ? appId : MetadataDao.getAppIdByFormId(definition.getString("entityid"));
    }

    /** The process templates an app (an app template) keeps: rows of wf_processtemplate. */
    public static synchronized List<ProcessTemplate> getProcessTemplatesByAppId(String appId) {
        return Store.select(TEMPLATE, new QFilter[] {new QFilter("appid", "=", appId)}, "id").stream().map(row -> {
            ProcessTemplate template = new ProcessTemplate();
            template.setId((Long) row.getPkValue());
            template.setAppId(appId);
            return template;
        }).collect(Collectors.toList());
    }

    public static synchronized void deleteProcessTemplates(List<Long> ids) {
        ids.forEach(id -> Store.delete(TEMPLATE, id));
    }

    /** The processes of an app: the definitions of its forms (every no-code definition is a "NoCodeFlow"). */
    public static synchronized List<ProcessModel> getAllProcesses(String type, String appId) {
        return Store.rows(DEFINITION).stream().filter(d -> "NoCodeFlow".equals(type) && appId.equals(appOf(d)))
            .map(definition -> {
                ProcessModel model = new ProcessModel();
                model.setId((Long) definition.getPkValue());
                model.setAppId(appId);
                model.setType(type);
                model.setEntityId(definition.getString("entityid"));
                model.setData(definition.getString("data"));
                return model;
            }).collect(Collectors.toList());
    }

    /** Removes definitions, with discardInstances their instances and tasks; templates are copies and stay. */
    public static synchronized void discardProcesses(List<Long> ids, boolean discardInstances, boolean discardTemplates) {
        for (Long id : ids) {
            Store.delete(DEFINITION, id);
            if (discardInstances) {
                instances(i -> id.equals(i.get("procdefid"))).collect(Collectors.toList()).forEach(instance -> {
                    TASKS.values().removeIf(t -> t.instanceId == instance.getLong("id"));
                    Store.delete(INSTANCE, instance.getPkValue());
                });
            }
        }
    }

    /**
     * Copies processes into templates of an app, on the forms the map gives; old id -> template id. The stand-in's
     * nodes name users, not roles, so the role map changes nothing.
     */
    public static synchronized Map<Long, Long> saveProcessesAsTemplates(String appId, List<Long> ids,
                                                                        Map<String, String> formMap,
                                                                        Map<String, String> roleMap) {
        return copy(DEFINITION, ids, TEMPLATE, appId, formMap);
    }

    /** Makes processes of an app from templates, on the forms the map gives; template id -> definition id. */
    public static synchronized Map<Long, Long> createProcessesByTemplates(String appId, List<Long> templateIds,
                                                                          Map<String, String> formMap,
                                                                          Map<String, String> roleMap) {
        return copy(TEMPLATE, templateIds, DEFINITION, appId, formMap);
    }

    private static Map<Long, Long> copy(String from, List<Long> ids, String to, String appId, Map<String, String> formMap) {
        Map<Long, Long> copies = new LinkedHashMap<>();
        for (Long id : ids) {
            DynamicObject source = Store.find(from, id);
            String form = source == null ? null : formMap.get(source.getString("entityid"));
            if (form == null) {
                throw new KDBizException("流程或其表单不存在：" + id);
            }
            DynamicObject copy = new DynamicObject(Store.type(to));
            copy.set("appid", appId);
            copy.set("entityid", form);
            copy.set("name", source.getString("name"));
            copy.set("data", source.getString("data"));
            Store.save(copy);
            copies.put(id, (Long) copy.getPkValue());
        }
        return copies;
    }

    /** A definition runs as soon as it is saved; publishing checks that it reads as a process with a start. */
    @SuppressWarnings("unchecked")
    public static synchronized void publishProcess(Long id, Map<String, Object> options) {
        DynamicObject definition = Store.find(DEFINITION, id);
        if (definition == null) {
            throw new KDBizException("流程不存在：" + id);
        }
        NoCodeWfMetaData metaData = NoCodeWfMetaHelper.deserializeFromMap(SerializationUtils.fromJsonString(
            definition.getString("data"), Map.class), null);
        if (NoCodeWfMetaHelper.getStartNode(metaData) == null) {
            throw new KDBizException("流程没有开始节点：" + id);
        }
    }
}
