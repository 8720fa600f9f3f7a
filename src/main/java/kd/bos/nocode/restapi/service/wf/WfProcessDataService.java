/*
 * Declares the workflow task operations behind the REST API: counting and paging a user's tasks of
 * one task type, acting on a single task by its id, and withdrawing a whole process instance.
 */
package kd.bos.nocode.restapi.service.wf;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.constant.WfTaskTypeEnum;

/**
 * 流程任务：待办、已办、我发起的任务数和列表，以及任务的处理和流程撤回
 */
public interface WfProcessDataService {

    long getTaskCount(long userId, WfTaskTypeEnum wfTaskType);

    /**
     * pageNo and pageSize select one page of that user's task list for the given type.
     */
    List<Map<String, Object>> getTaskList(long userId, WfTaskTypeEnum wfTaskType, int pageNo, int pageSize);

    void consent(Long taskId, String message);

    /**
     * 驳回到 preId 节点
     */
    void reject(Long taskId, String message, String preId);

    void terminate(Long taskId, String message);

    /**
     * Acts on a process instance, given as a string id, rather than on a single task.
     */
    void withdraw(String procInstId);

    void completeTask(Long taskId, String code);

    void completeTask(Long taskId, String code, String message);
}
