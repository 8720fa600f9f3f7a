/*
 * Lists, counts and acts on the current user's no-code workflow tasks for the REST layer. For each
 * list type, rows are fetched from NoCodeWorkflowServiceHelper and each DynamicObject row is
 * turned into a flat map keyed by the public string constants, with app id and name looked up from
 * entity metadata. Consent, reject and terminate all go through one private completeTask, which
 * checks the message length and turns two workflow error codes into one user-facing
 * RestApiException. The combined "initiated by me" list fetches in-process and finished
 * applications from the start, merges them, sorts them by createDate newest first and pages them
 * in memory. The instance keeps no state beyond the static logger.
 */
package kd.bos.nocode.restapi.service.wf.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfTaskActionEnum;
import kd.bos.nocode.constant.WfTaskHandleResultEnum;
import kd.bos.nocode.ext.constant.WfTaskTypeEnum;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.exception.WFTaskException;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 流程任务数据实现层
 */
public class WfProcessDataServiceImpl implements WfProcessDataService {

    /**
     * Shared by all instances; records the helper call parameters and the results serialized to
     * JSON.
     */
    private static final Log log = LogFactory.getLog(WfProcessDataServiceImpl.class);

    /**
     * Keys used for the returned maps; most of them also name the property read from the
     * DynamicObject row, so one string is both the source field and the output key.
     */
    public static final String ID = "id";
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String ENTITY_NAME = "entityName";
    public static final String START_NAME = "startName";
    public static final String START_USER_ID = "startUserId";
    public static final String START_USER_IMG_URL = "startUserImgUrl";
    public static final String PROC_DEF_ID = "procDefId";
    public static final String PROC_DEF_NAME = "procDefName";
    public static final String CREATE_DATE = "createDate";
    public static final String HANDLE_TIME = "handleTime";
    public static final String HANDLE_STATE = "handleState";
    public static final String BUSINESS_KEY = "businessKey";
    public static final String HANDLE_STATE_DESC = "handleStateDesc";
    public static final String APP_ID = "appId";
    public static final String APP_NAME = "appName";
    public static final String TARGET_FORM_ID = "targetFormId";
    public static final String PROC_INST_ID = "procInstId";
    public static final String ACTIVITY_USER_ID = "activityUserId";
    public static final String ACTIVITY_USER_NAME = "activityUserName";
    public static final String ACTIVITY_USER_IMG_URL = "activityUserImgUrl";
    public static final String ACTIVITY_ID = "activityId";
    public static final String ACTIVITY_NAME = "activityName";
    public static final String CATEGORY = "category";
    public static final String END_TYPE = "endType";
    public static final String END_TIME = "endTime";
    /**
     * Maximum character count for an approval message; completeTask rejects longer non-blank
     * messages before calling the workflow helper.
     */
    public static final int AUDIT_MESSAGE_PREFIX_COUNT = 255;
    public static final String NODE_BUSINESS_KEY = "nodeBusinessKey";
    public static final String NODE_ENTITY_NUMBER = "nodeEntityNumber";
    public static final String TASK_SUBJECT = "subject";
    public static final String SENDER_NAME = "senderName";
    public static final String PRESENT_ASSIGNEE = "presentAssignee";

    @Override
    public long getTaskCount(long userId, WfTaskTypeEnum wfTaskType) {
        String uid = userId + "";
        log.info("调用工作流helper，获取任务数，参数：uid={}, wfTaskType={}", uid, wfTaskType);
        long count;
        switch (wfTaskType) {
            case toHandle:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, "toHandle");
                break;
            case handled:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, "handled");
                break;
            //我发起的
            case toApply:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, "toApply");
                break;
            case applyed:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, "applyed");
                break;
            case toApply_and_applyed:
                count = NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, "toApply")
                        + NoCodeWorkflowServiceHelper.getNoCodeFlowTaskCountByType(uid, "applyed");
                break;
            default:
                count = 0;
        }
        log.info("调用工作流helper，获取任务数，返回结果：{}", count);
        return count;
    }

    @Override
    public List<Map<String, Object>> getTaskList(long userId, WfTaskTypeEnum wfTaskType, int pageNo, int pageSize) {
        // The lists are for the given user, as the counts are.
        List<Map<String, Object>> result;
        switch (wfTaskType) {
            case toHandle:
                result = this.getToHandleTask(userId, pageNo, pageSize);
                break;
            case handled:
                result = this.getHandledTasks(userId, pageNo, pageSize);
                break;
            //我发起的
            case toApply:
                result = this.getInProcessApply(userId, pageNo, pageSize);
                break;
            case applyed:
                result = this.getApplyedProcess(userId, pageNo, pageSize);
                break;
            case toApply_and_applyed:
                result = this.getToApplyAndApplyed(userId, pageNo, pageSize);
                break;
            default:
                result = new ArrayList<>(0);
        }
        return result;
    }

    @Override
    public void consent(Long taskId, String message) {
        this.completeTask(taskId, WfTaskActionEnum.Consent.toString(), message);
    }

    @Override
    public void reject(Long taskId, String message, String preId) {
        if (StringUtils.isEmpty(preId)) {
            throw new RestApiException("驳回失败，原因：驳回节点id不能为空");
        }
        Map<String, Object> vars = new HashMap<>(2);
        vars.put("nextNodeId", preId);
        this.completeTask(taskId, WfTaskActionEnum.Reject.toString(), message, vars);
    }

    @Override
    public void terminate(Long taskId, String message) {
        this.completeTask(taskId, WfTaskActionEnum.Terminate.toString(), message);
    }

    @Override
    public void withdraw(String procInstId) {
        try {
            NoCodeWorkflowServiceHelper.withdrawByProcessInstanceId(Long.parseLong(procInstId));
        } catch (KDException e) {
            if ("bos.wf.canNotWithdraw".equalsIgnoreCase(e.getErrorCode().getCode()) && e.getMessage().contains(
                    "找不到对应流程")) {
                throw new RestApiException("撤回失败，原因：当前流程已结束");
            }
            throw e;
        }
    }

    @Override
    public void completeTask(Long taskId, String code) {
        this.completeTask(taskId, code, "");
    }

    @Override
    public void completeTask(Long taskId, String code, String message) {
        this.completeTask(taskId, code, message, new HashMap(0));
    }


    /**
     * Blank messages skip the length check; a 255-character message passes and a 256-character one
     * is rejected. The acting user comes from RequestContext, not from a parameter, so unlike the
     * list methods this always acts as the user of the current request.
     */
    private void completeTask(Long taskId, String code, String message, Map<String, Object> variables) {
        if (!StringUtils.isBlank(message) && message.length() > AUDIT_MESSAGE_PREFIX_COUNT) {
            throw new RestApiException("审批意见字数不能超过%s", AUDIT_MESSAGE_PREFIX_COUNT);
        }
        //调用工作流组件
        try {
            NoCodeWorkflowServiceHelper.completeTask(taskId, RequestContext.get().getCurrUserId(), code, message,
                    variables);
        } catch (WFTaskException e) {
            // taskNotFound and taskCompleted both mean the current user can no longer act on the
            // task, so both map to the same message. Other task errors are passed on.
            if ("bos.wf.task.taskNotFound".equalsIgnoreCase(e.getErrorCode().getCode())) {
                throw new RestApiException("您已经不是任务的处理人，不能操作");
            } else if ("bos.wf.task.taskCompleted".equalsIgnoreCase(e.getErrorCode().getCode())) {
                throw new RestApiException("您已经不是任务的处理人，不能操作");
            }
            throw e;
        }

    }

    /**
     * Converts a 1-based page number to a row offset: pageNo 3 with pageSize 10 skips 20 rows.
     */
    private int getStartIndex(int pageNo, int pageSize) {
        //计算分页 需要跳过的条数
        return (pageNo - 1) * pageSize;
    }


    /**
     * 转换格式
     */
    private Map<String, Object> cast2ToHandleMap(DynamicObject dynamicObject) {
        // Maps one to-handle task row. The app lookup runs once for each row, and the state may be
        // remapped before its description is taken.
        Map<String, Object> itemMap = new HashMap<>(20);
        String procDefName = dynamicObject.getString(PROC_DEF_NAME);
        String startName = dynamicObject.getString(START_NAME);
        String activityName = dynamicObject.getString(ACTIVITY_NAME);
        String nodeEntityNumber = dynamicObject.getString(NODE_ENTITY_NUMBER);
        String entityName = dynamicObject.getString(ENTITY_NAME);
        String taskSubject = dynamicObject.getString(TASK_SUBJECT);
        String handleState = dynamicObject.getString(HANDLE_STATE);
        Date createDate = dynamicObject.getDate(CREATE_DATE);
        long id = dynamicObject.getLong(ID);
        String entityNumber = dynamicObject.getString(ENTITY_NUMBER);
        AppInfo appInfo = getAppInfo(entityNumber);
        String startUserId = dynamicObject.getString(START_USER_ID);
        String startUserImgUrl = dynamicObject.getString(START_USER_IMG_URL);
        String procDefId = dynamicObject.getString(PROC_DEF_ID);
        Object businessKey = dynamicObject.get(BUSINESS_KEY);
        String procInstId = dynamicObject.getString(PROC_INST_ID);
        String nodeBusinessKey = dynamicObject.getString(NODE_BUSINESS_KEY);
        String activityId = dynamicObject.getString(ACTIVITY_ID);
        String senderName = dynamicObject.getString(SENDER_NAME);

        //已忽略，当做待办
        if (WfTaskHandleResultEnum.dismissed.toString().equalsIgnoreCase(handleState)) {
            // Only AuditTask and UserTask are remapped (AuditTask to willApproval, any other
            // UserTask to willHandled); a dismissed task of any other category keeps the dismissed
            // state.
            String category = dynamicObject.getString(CATEGORY);
            if ("AuditTask".equalsIgnoreCase(category)) {
                handleState = WfTaskHandleResultEnum.willApproval.toString();
            } else if ("UserTask".equalsIgnoreCase(category)) {
                //其他类型任务
                handleState = WfTaskHandleResultEnum.willHandled.toString();
            }
        }
        itemMap.put(START_USER_ID, startUserId);
        //关联处理任务
        itemMap.put(ID, id);
        itemMap.put(START_NAME, startName);
        itemMap.put(START_USER_IMG_URL, startUserImgUrl);
        itemMap.put(HANDLE_STATE, handleState);
        // The description comes from the state after remapping, so a dismissed audit task shows
        // the willApproval description.
        itemMap.put(HANDLE_STATE_DESC, WfTaskHandleResultEnum.getHandleStateDesc(handleState));
        // getAppInfo returns a placeholder with an empty id and name instead of null, so these
        // calls get a value for every row.
        itemMap.put(APP_ID, appInfo.getId());
        itemMap.put(APP_NAME, appInfo.getName().toString());
        itemMap.put(TARGET_FORM_ID, entityNumber);
        itemMap.put(ENTITY_NAME, entityName);
        itemMap.put(BUSINESS_KEY, businessKey);
        itemMap.put(PROC_DEF_NAME, procDefName);
        itemMap.put(PROC_DEF_ID, procDefId);
        itemMap.put(CREATE_DATE, createDate);
        itemMap.put(PROC_INST_ID, procInstId);
        itemMap.put(NODE_BUSINESS_KEY, nodeBusinessKey);
        itemMap.put(NODE_ENTITY_NUMBER, nodeEntityNumber);
        itemMap.put(TASK_SUBJECT, taskSubject);
        itemMap.put(ACTIVITY_ID, activityId);
        itemMap.put(ACTIVITY_NAME, activityName);
        itemMap.put(SENDER_NAME, senderName);

        return itemMap;
    }

    /**
     * 转换格式
     */
    private Map<String, Object> cast2HandledMap(DynamicObject dynamicObject) {
        // Maps one handled task row. Unlike the to-handle map, it has no createDate key; it
        // reports the task end time as handleTime and adds the current assignee.
        Map<String, Object> itemMap = new HashMap<>(20);
        //关联处理任务
        long id = dynamicObject.getLong(ID);
        String entityNumber = dynamicObject.getString(ENTITY_NUMBER);
        String entityName = dynamicObject.getString(ENTITY_NAME);
        AppInfo appInfo = getAppInfo(entityNumber);
        String startUserId = dynamicObject.getString(START_USER_ID);
        String startName = dynamicObject.getString(START_NAME);
        String startUserImgUrl = dynamicObject.getString(START_USER_IMG_URL);
        String procDefId = dynamicObject.getString(PROC_DEF_ID);
        String procDefName = dynamicObject.getString(PROC_DEF_NAME);
        dynamicObject.getDate(CREATE_DATE);
        String handleState = dynamicObject.getString(HANDLE_STATE);
        Object businessKey = dynamicObject.get(BUSINESS_KEY);
        String procInstId = dynamicObject.getString(PROC_INST_ID);
        String nodeBusinessKey = dynamicObject.getString(NODE_BUSINESS_KEY);
        String nodeEntityNumber = dynamicObject.getString(NODE_ENTITY_NUMBER);
        String taskSubject = dynamicObject.getString(TASK_SUBJECT);
        String activityId = dynamicObject.getString(ACTIVITY_ID);
        String activityName = dynamicObject.getString(ACTIVITY_NAME);
        Date endTime = dynamicObject.getDate(END_TIME);
        String resultNumber = dynamicObject.getString("resultNumber");
        // The description comes from the row's own result fields rather than from the state enum.
        String resultName = getResultName(dynamicObject, resultNumber);
        // The assignee text is reduced to its part after the last vertical bar.
        String presentAssignee = getHandleTaskPresentUser(dynamicObject);

        itemMap.put(ID, id);
        itemMap.put(START_USER_ID, startUserId);
        itemMap.put(START_NAME, startName);
        itemMap.put(START_USER_IMG_URL, startUserImgUrl);
        itemMap.put(HANDLE_STATE, handleState);
        // HANDLE_STATE keeps the raw state, while HANDLE_STATE_DESC holds the result label worked
        // out above.
        itemMap.put(HANDLE_STATE_DESC, resultName);
        itemMap.put(APP_ID, appInfo.getId());
        itemMap.put(APP_NAME, appInfo.getName().toString());
        itemMap.put(TARGET_FORM_ID, entityNumber);
        itemMap.put(ENTITY_NAME, entityName);
        itemMap.put(BUSINESS_KEY, businessKey);
        itemMap.put(PROC_DEF_NAME, procDefName);
        itemMap.put(PROC_DEF_ID, procDefId);
        // For handled tasks, the handle time shown is the task's end time.
        itemMap.put(HANDLE_TIME, endTime);
        itemMap.put(PROC_INST_ID, procInstId);
        itemMap.put(NODE_BUSINESS_KEY, nodeBusinessKey);
        itemMap.put(NODE_ENTITY_NUMBER, nodeEntityNumber);
        itemMap.put(TASK_SUBJECT, taskSubject);
        itemMap.put(ACTIVITY_ID, activityId);
        itemMap.put(ACTIVITY_NAME, activityName);
        itemMap.put(PRESENT_ASSIGNEE, presentAssignee);

        return itemMap;
    }

    /**
     * A result number equal to the handle action (case-sensitive match) gets the fixed label 已录入;
     * any other value, including null, takes the row's resultName.
     */
    private static String getResultName(DynamicObject dynamicObject, String resultNumber) {
        String resultName;
        if (WfTaskActionEnum.handle.toString().equals(resultNumber)) {
            resultName = "已录入";
        } else {
            resultName = dynamicObject.getString("resultName");
        }
        return resultName;
    }

    // 获取已办的当前处理人
    private String getHandleTaskPresentUser(DynamicObject dynamicObject) {
        // Returns the text after the last "|": "a|b|c" gives "c". When the bar is the last
        // character, as in "a|b|", the whole string comes back unchanged, and so do blank values
        // and strings with no bar.
        String presentUser = dynamicObject.getString(PRESENT_ASSIGNEE);

        // 检查字符串是否为空
        if (StringUtils.isBlank(presentUser)) {
            return presentUser;
        }

        // 检查字符串中是否包含管道符"|"
        if (presentUser.contains("|")) {
            // 找到最后一个管道符"|"的位置
            int lastVerticalBar = presentUser.lastIndexOf("|");

            // 检查管道符"|"是否是字符串的最后一个字符
            if (lastVerticalBar != presentUser.length() - 1) {
                // 返回管道符"|"后面的子字符串
                return (presentUser.substring(lastVerticalBar + 1));
            }
        }

        // 默认返回整个字符串
        return presentUser;
    }

    /**
     * 转换格式
     */
    private Map<String, Object> cast2ToApplyMap(DynamicObject dynamicObject) {
        // Maps one in-process application row. The output id is the process instance id, not a
        // task id, so ID and PROC_INST_ID carry the same value.
        Map<String, Object> itemMap = new HashMap<>(20);
        //关联处理任务
        String id = dynamicObject.getString(PROC_INST_ID);
        String entityNumber = dynamicObject.getString(ENTITY_NUMBER);
        String entityName = dynamicObject.getString(ENTITY_NAME);
        AppInfo appInfo = getAppInfo(entityNumber);
        String startUserId = dynamicObject.getString(START_USER_ID);
        String startName = dynamicObject.getString(START_NAME);
        String startUserImgUrl = dynamicObject.getString(START_USER_IMG_URL);
        String procDefId = dynamicObject.getString(PROC_DEF_ID);
        String procDefName = dynamicObject.getString(PROC_DEF_NAME);
        Date createDate = dynamicObject.getDate(CREATE_DATE);
        String endType = dynamicObject.getString(END_TYPE);
        Object businessKey = dynamicObject.get(BUSINESS_KEY);
        //任务
        String activityUserId = dynamicObject.getString(ACTIVITY_USER_ID);
        String activityUserName = dynamicObject.getString(ACTIVITY_USER_NAME);
        String activityUserImgUrl = dynamicObject.getString(ACTIVITY_USER_IMG_URL);
        String activityId = dynamicObject.getString(ACTIVITY_ID);
        String activityName = dynamicObject.getString(ACTIVITY_NAME);
        String category = dynamicObject.getString(CATEGORY);
        Date endTime = dynamicObject.getDate(END_TIME);
        // handleTime is read as a string here, while the end time is read as a Date and used only
        // for the status calculation.
        String handleTime = dynamicObject.getString(HANDLE_TIME);
        //我发起的处理状态
        Map<String, Object> processStatus = WfProcessUtils.getProcessStatusForList(endType, activityId, activityName,
                Objects.isNull(endTime));

        itemMap.put(ID, id);
        itemMap.put(START_USER_ID, startUserId);
        itemMap.put(START_NAME, startName);
        itemMap.put(START_USER_IMG_URL, startUserImgUrl);
        // State and description come from the computed status map, not from a handleState field on
        // the row.
        itemMap.put(HANDLE_STATE, processStatus.get(HANDLE_STATE));
        itemMap.put(HANDLE_STATE_DESC, processStatus.get(HANDLE_STATE_DESC));
        itemMap.put(APP_ID, appInfo.getId());
        itemMap.put(APP_NAME, appInfo.getName().toString());
        itemMap.put(TARGET_FORM_ID, entityNumber);
        itemMap.put(ENTITY_NAME, entityName);
        itemMap.put(BUSINESS_KEY, businessKey);
        itemMap.put(PROC_DEF_NAME, procDefName);
        itemMap.put(PROC_DEF_ID, procDefId);
        itemMap.put(PROC_INST_ID, id);
        itemMap.put(CREATE_DATE, createDate);
        itemMap.put(ACTIVITY_USER_ID, activityUserId);
        itemMap.put(ACTIVITY_USER_NAME, activityUserName);
        itemMap.put(ACTIVITY_USER_IMG_URL, activityUserImgUrl);
        itemMap.put(ACTIVITY_ID, activityId);
        itemMap.put(ACTIVITY_NAME, activityName);
        itemMap.put(CATEGORY, category);
        itemMap.put(HANDLE_TIME, handleTime);
        return itemMap;
    }

    /**
     * 转换格式
     */
    private Map<String, Object> cast2ApplyedMap(DynamicObject dynamicObject) {
        // Maps one finished application row with the same keys and status logic as
        // cast2ToApplyMap, plus END_TIME.
        Map<String, Object> itemMap = new HashMap<>(20);
        //关联处理任务
        String id = dynamicObject.getString(PROC_INST_ID);
        String entityNumber = dynamicObject.getString(ENTITY_NUMBER);
        String entityName = dynamicObject.getString(ENTITY_NAME);
        AppInfo appInfo = getAppInfo(entityNumber);
        String startUserId = dynamicObject.getString(START_USER_ID);
        String startName = dynamicObject.getString(START_NAME);
        String startUserImgUrl = dynamicObject.getString(START_USER_IMG_URL);
        String procDefId = dynamicObject.getString(PROC_DEF_ID);
        String procDefName = dynamicObject.getString(PROC_DEF_NAME);
        Date createDate = dynamicObject.getDate(CREATE_DATE);
        String endType = dynamicObject.getString(END_TYPE);
        Object businessKey = dynamicObject.get(BUSINESS_KEY);
        //任务
        String activityUserId = dynamicObject.getString(ACTIVITY_USER_ID);
        String activityUserName = dynamicObject.getString(ACTIVITY_USER_NAME);
        String activityUserImgUrl = dynamicObject.getString(ACTIVITY_USER_IMG_URL);
        String activityId = dynamicObject.getString(ACTIVITY_ID);
        String activityName = dynamicObject.getString(ACTIVITY_NAME);
        String category = dynamicObject.getString(CATEGORY);
        Date endTime = dynamicObject.getDate(END_TIME);
        String handleTime = dynamicObject.getString(HANDLE_TIME);
        //已办申请处理状态
        Map<String, Object> processStatus = WfProcessUtils.getProcessStatusForList(endType, activityId, activityName,
                Objects.isNull(endTime));
        itemMap.put(ID, id);
        itemMap.put(PROC_INST_ID, id);
        itemMap.put(START_USER_ID, startUserId);
        itemMap.put(START_NAME, startName);
        itemMap.put(START_USER_IMG_URL, startUserImgUrl);
        itemMap.put(HANDLE_STATE, processStatus.get(HANDLE_STATE));
        itemMap.put(HANDLE_STATE_DESC, processStatus.get(HANDLE_STATE_DESC));
        itemMap.put(APP_ID, appInfo.getId());
        itemMap.put(APP_NAME, appInfo.getName().toString());
        itemMap.put(TARGET_FORM_ID, entityNumber);
        itemMap.put(ENTITY_NAME, entityName);
        itemMap.put(BUSINESS_KEY, businessKey);
        itemMap.put(PROC_DEF_NAME, procDefName);
        itemMap.put(PROC_DEF_ID, procDefId);
        itemMap.put(CREATE_DATE, createDate);
        itemMap.put(ACTIVITY_USER_ID, activityUserId);
        itemMap.put(ACTIVITY_USER_NAME, activityUserName);
        itemMap.put(ACTIVITY_USER_IMG_URL, activityUserImgUrl);
        itemMap.put(ACTIVITY_ID, activityId);
        itemMap.put(ACTIVITY_NAME, activityName);
        itemMap.put(CATEGORY, category);
        itemMap.put(END_TIME, endTime);
        itemMap.put(HANDLE_TIME, handleTime);

        return itemMap;
    }

    /**
     * 获取应用信息
     */
    private AppInfo getAppInfo(String entityNumber) {
        // Resolves entity number to entity metadata, then its business app number, then the cached
        // app info. Any exception on the way is logged and replaced by the placeholder, so one bad
        // row does not fail the whole list.
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String bizAppNumber = dataEntityType.getBizAppNumber();
            AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(bizAppNumber);
            return Objects.nonNull(appInfo) ? appInfo : wrapAppInfo();
        } catch (Exception e) {
            log.error("获取应用信息异常：{}", e.getMessage());
            return wrapAppInfo();
        }
    }

    /**
     * Placeholder with an empty id and an empty LocaleString name, so callers' getId() and
     * getName().toString() both give "".
     */
    private AppInfo wrapAppInfo() {
        AppInfo appInfo = new AppInfo();
        appInfo.setId("");
        appInfo.setName(new LocaleString(""));
        return appInfo;
    }

    /*============================= 我发起的任务 与上面的 流程下任务的接口合并，查询时，使用相同查询方法，服务端再进行分页  =====================================*/

    /***
     *  我发起的任务-》查询在办申请+已办申请  需要分页的是  在办申请+已办申请 两个dynamicObjectCollection合并
     */
    private List<Map<String, Object>> getToApplyAndApplyed(long userId, int pageNo, int pageSize) {
        //计算分页 需要跳过的条数
        int startIndex = getStartIndex(pageNo, pageSize);
        // Both sources are read from row 0 up to startIndex + pageSize rows, so the top rows of
        // the merged list always include the requested page. Example: pageNo 3 with pageSize 10
        // gives limit 30 from each source, up to 60 merged rows, and the third slice of 10 after
        // sorting.
        long currUserId = userId;
        int limit = startIndex + pageSize;
        //在办流程暂时获取当前需要条数的数据
        log.info("调用工作流helper，获取我发起的任务，参数：startIndex={}, limit={}, userId={}", 0, limit, currUserId);
        DynamicObjectCollection toApplyTaskList = NoCodeWorkflowServiceHelper.getNoCodeFlowInProcessApply(0, limit,
                currUserId + "", new HashMap<>(0));
        List<Map<String, Object>> toApplyTasks =
                toApplyTaskList.stream().map(this::cast2ToApplyMap).collect(Collectors.toList());

        //已办流程
        DynamicObjectCollection applyedTaskList =
                NoCodeWorkflowServiceHelper.getNoCodeFlowApplyedProcess(currUserId, 0, limit, "", "",
                        new HashMap<>(0)
                );
        // Finished applications are fetched with empty strings and an empty map for the helper's
        // extra filter arguments.
        List<Map<String, Object>> applyedTasks =
                applyedTaskList.stream().map(this::cast2ApplyedMap).collect(Collectors.toList());

        //合并我发起的流程
        List<Map<String, Object>> myLaunchTasks = Lists.newArrayListWithCapacity(
                toApplyTaskList.size() + applyedTaskList.size());
        // In-process rows come first, but the sort below sets the final order.
        myLaunchTasks.addAll(toApplyTasks);
        myLaunchTasks.addAll(applyedTasks);
        log.info("调用工作流helper，获取我发起的任务，返回结果：{}", SerializationUtils.toJsonString(myLaunchTasks));

        //排序
        myLaunchTasks.sort((e1, e2) -> {
            // Sorts newest first. It relies on every createDate value being a Timestamp, as the
            // casts require.
            Timestamp createDate1 = (Timestamp) e1.get(CREATE_DATE);
            Timestamp createDate2 = (Timestamp) e2.get(CREATE_DATE);
            return createDate2.compareTo(createDate1);
        });

        //分页
        List<List<Map<String, Object>>> lists = Lists.partition(myLaunchTasks, pageSize);
        // Lists.partition splits the sorted list into consecutive pages of pageSize. A page number
        // past the last slice leaves the empty list, for example pageNo 3 when only 20 rows were
        // merged.
        List<Map<String, Object>> tasks = new ArrayList<>(0);
        int index = pageNo - 1;
        if (index < lists.size()) {
            tasks = lists.get(index);
        }
        log.info("返回我发起的任务分页结果：{}", SerializationUtils.toJsonString(tasks));

        return tasks;
    }

    /*============================= 待办 已办  =====================================*/
    private List<Map<String, Object>> getToHandleTask(long userId, int pageNo, int pageSize) {
        // Paging is done by the helper: it receives the row offset and page size, and only the
        // returned rows are converted.
        String currUserId = userId + "";
        int startIndex = getStartIndex(pageNo, pageSize);
        log.info("调用工作流helper，获取待办任务，参数：startIndex={}, pageSize={}, userId={}", startIndex, pageSize, currUserId);

        //查询待办
        DynamicObjectCollection tasks = NoCodeWorkflowServiceHelper
                .getNoCodeFlowToHandleTasksByUserId(startIndex, pageSize, currUserId);

        log.info("调用工作流helper，获取待办任务，返回结果：{}", SerializationUtils.toJsonString(tasks));

        return tasks.stream().map(this::cast2ToHandleMap).collect(Collectors.toList());
    }


    private List<Map<String, Object>> getHandledTasks(long userId, int pageNo, int pageSize) {
        // Handled tasks are paged by the helper, with an empty map for its extra arguments; each
        // row goes through cast2HandledMap.
        String currUserId = userId + "";
        int startIndex = getStartIndex(pageNo, pageSize);
        log.info("调用工作流helper，获取已办任务，参数：startIndex={}, pageSize={}, userId={}", startIndex, pageSize, currUserId);

        DynamicObjectCollection tasks = NoCodeWorkflowServiceHelper
                .getNoCodeFlowHandledTasksByUserId(startIndex, pageSize, currUserId, new HashMap<>(0));

        log.info("调用工作流helper，获取已办任务，返回结果：{}", SerializationUtils.toJsonString(tasks));

        return tasks.stream().map(this::cast2HandledMap).collect(Collectors.toList());
    }

    private List<Map<String, Object>> getInProcessApply(long userId, int pageNo, int pageSize) {
        // In-process applications are paged by the helper; the combined list instead calls the
        // same helper from row 0.
        String currUserId = userId + "";
        int startIndex = getStartIndex(pageNo, pageSize);

        log.info("调用工作流helper，获取在办申请，参数：startIndex={}, pageSize={}, userId={}", startIndex, pageSize, currUserId);

        DynamicObjectCollection tasks = NoCodeWorkflowServiceHelper
                .getNoCodeFlowInProcessApply(startIndex, pageSize, currUserId, new HashMap<>(0));

        log.info("调用工作流helper，获取在办申请，返回结果：{}", SerializationUtils.toJsonString(tasks));

        return tasks.stream().map(this::cast2ToApplyMap).collect(Collectors.toList());
    }

    private List<Map<String, Object>> getApplyedProcess(long userId, int pageNo, int pageSize) {
        // This helper takes the user id as a long and first, followed by offset, page size, two
        // empty strings and an empty map.
        long currUserId = userId;
        int startIndex = getStartIndex(pageNo, pageSize);
        log.info("调用工作流helper，获取已办申请，参数：startIndex={}, pageSize={}, userId={}", startIndex, pageSize, currUserId);

        DynamicObjectCollection tasks = NoCodeWorkflowServiceHelper
                .getNoCodeFlowApplyedProcess(currUserId, startIndex, pageSize,
                        "", "", new HashMap<>(0));

        log.info("调用工作流helper，获取已办申请，返回结果：{}", SerializationUtils.toJsonString(tasks));

        return tasks.stream().map(this::cast2ApplyedMap).collect(Collectors.toList());
    }

}
