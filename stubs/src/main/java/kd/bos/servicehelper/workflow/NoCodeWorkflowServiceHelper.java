// Stand-in for the platform's kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper: process definitions and instances of the store.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.api.model.ProcessDefinitionInfo;
import standin.Store;

public final class NoCodeWorkflowServiceHelper {

    private NoCodeWorkflowServiceHelper() {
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
