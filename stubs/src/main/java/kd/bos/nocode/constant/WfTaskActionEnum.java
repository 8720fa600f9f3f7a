// Stand-in for the platform's kd.bos.nocode.constant.WfTaskActionEnum: the actions a handler takes on a task.
package kd.bos.nocode.constant;

public enum WfTaskActionEnum {

    Consent("同意"), Reject("驳回"), Terminate("终止"), handle("已录入");

    private final String name;

    WfTaskActionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
