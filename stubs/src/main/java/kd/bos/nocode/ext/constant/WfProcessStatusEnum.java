// Stand-in for the platform's kd.bos.nocode.ext.constant.WfProcessStatusEnum: how a process instance ended.
package kd.bos.nocode.ext.constant;

public enum WfProcessStatusEnum {

    NORMAL("normal", "正常结束"),
    AUDIT_ABORT("auditAbort", "审批终止"),
    EXCEPTION_TERMINATE("exceptionTerminate", "异常终止"),
    SUBMIT_WITHDRAW("submitWithdraw", "发起人撤回");

    private final String id;

    private final String desc;

    WfProcessStatusEnum(String id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }
}
