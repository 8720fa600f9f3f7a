// Stand-in for the platform's kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper: processes and process templates in memory.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessTemplate;
import standin.Store;

public final class NoCodeWorkflowServiceHelper {

    private static final List<ProcessModel> PROCESSES = new CopyOnWriteArrayList<>();

    private static final List<ProcessTemplate> TEMPLATES = new CopyOnWriteArrayList<>();

    static {
        Store.onReset(PROCESSES::clear);
        Store.onReset(TEMPLATES::clear);
    }

    private NoCodeWorkflowServiceHelper() {
    }

    public static List<ProcessTemplate> getProcessTemplatesByAppId(String appId) {
        return TEMPLATES.stream().filter(t -> appId.equals(t.getAppId())).collect(Collectors.toList());
    }

    public static void deleteProcessTemplates(List<Long> ids) {
        TEMPLATES.removeIf(t -> ids.contains(t.getId()));
    }

    /** The processes of an app of a type (e.g. "NoCodeFlow"). */
    public static List<ProcessModel> getAllProcesses(String type, String appId) {
        return PROCESSES.stream().filter(p -> type.equals(p.getType()) && appId.equals(p.getAppId()))
            .collect(Collectors.toList());
    }

    public static void discardProcesses(List<Long> ids, boolean discardInstances, boolean discardTemplates) {
        PROCESSES.removeIf(p -> ids.contains(p.getId()));
    }

    /** The definition (wf_processdefinition) a process instance (wf_hiprocinst) runs. */
    public static ProcessDefinitionInfo getProcessDefinitionInfoByProcInstId(long procInstId) {
        DynamicObject instance = Store.find("wf_hiprocinst", procInstId);
        DynamicObject definition = instance == null ? null : Store.find("wf_processdefinition", instance.get("procdefid"));
        if (definition == null) {
            throw new KDBizException("流程实例不存在:" + procInstId);
        }
        ProcessDefinitionInfo info = new ProcessDefinitionInfo();
        info.setId((Long) definition.getPkValue());
        info.setEntityId(definition.getString("entityid"));
        info.setData(definition.getString("data"));
        return info;
    }
}
