// Stand-in for the platform's kd.bos.nocode.constant.WfTaskHandleResultEnum: the states of a task or node.
package kd.bos.nocode.constant;

public enum WfTaskHandleResultEnum {

    launch("发起"), done("已完成"), terminate("已终止"), exception_terminate("异常终止"), withdraw("已撤回"),
    willApproval("待审批"), willHandled("待处理"), dismissed("被驳回");

    private final String desc;

    WfTaskHandleResultEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    private static WfTaskHandleResultEnum of(String state) {
        for (WfTaskHandleResultEnum value : values()) {
            if (value.name().equalsIgnoreCase(state)) {
                return value;
            }
        }
        return null;
    }

    public static String getHandleStateDesc(String state) {
        WfTaskHandleResultEnum value = of(state);
        return value == null ? "" : value.desc;
    }

    public static FlowChartStatusEnum getFlowChartStatus(String state) {
        WfTaskHandleResultEnum value = of(state);
        if (value == exception_terminate) {
            return FlowChartStatusEnum.exception_terminate;
        }
        return value == willApproval || value == willHandled || value == dismissed ? FlowChartStatusEnum.todo
            : FlowChartStatusEnum.done;
    }
}
