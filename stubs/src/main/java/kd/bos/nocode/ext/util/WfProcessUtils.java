// Stand-in for the platform's kd.bos.nocode.ext.util.WfProcessUtils: process states as lists show them.
package kd.bos.nocode.ext.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.constant.WfTaskHandleResultEnum;
import kd.bos.nocode.ext.constant.WfProcessStatusEnum;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;

public final class WfProcessUtils {

    /** Node classes a reject may not go back past. */
    public static final Collection<Class<?>> terminate = Collections.singletonList(NoCodeWfNodeStart.class);

    private WfProcessUtils() {
    }

    /** A running process shows its current node; a finished one how it ended. */
    public static Map<String, Object> getProcessStatusForList(String endType, String activityId, String activityName,
                                                              boolean running) {
        WfTaskHandleResultEnum state = WfTaskHandleResultEnum.willApproval;
        String desc = "审批中：" + activityName;
        if (!running) {
            state = endState(endType);
            desc = state.getDesc();
        }
        Map<String, Object> status = new HashMap<>(2);
        status.put("handleState", state.toString());
        status.put("handleStateDesc", desc);
        return status;
    }

    private static WfTaskHandleResultEnum endState(String endType) {
        if (WfProcessStatusEnum.AUDIT_ABORT.getId().equals(endType)) {
            return WfTaskHandleResultEnum.terminate;
        }
        if (WfProcessStatusEnum.EXCEPTION_TERMINATE.getId().equals(endType)) {
            return WfTaskHandleResultEnum.exception_terminate;
        }
        if (WfProcessStatusEnum.SUBMIT_WITHDRAW.getId().equals(endType)) {
            return WfTaskHandleResultEnum.withdraw;
        }
        return WfTaskHandleResultEnum.done;
    }
}
