// Stand-in for the platform's kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper: processes and process templates in memory.
package kd.bos.servicehelper.workflow;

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
}
