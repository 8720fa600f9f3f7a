// Stand-in for the platform's kd.bos.nocode.constant.WfNodeEnum: node types, named after the node classes.
package kd.bos.nocode.constant;

public enum WfNodeEnum {

    NoCodeWfNodeStart("发起节点", "#5582F3", "wf_start"),
    NoCodeWfNodeEnd("结束节点", "#8C8C8C", "wf_end"),
    NoCodeWfNodeAudit("审批节点", "#FF991C", "wf_audit"),
    NoCodeWfNodeUserInput("填写节点", "#1BA854", "wf_input"),
    NoCodeWfNodeNotify("通知节点", "#40A9FF", "wf_notify"),
    NoCodeWfNodeJudge("条件分支", "#7A6BF5", "wf_judge"),
    NoCodeWfNodeCalculate("计算节点", "#13C2C2", "wf_calculate"),
    NoCodeWfNodeUpdateBill("修改数据", "#13C2C2", "wf_updatebill"),
    NoCodeWfNodeQueryData("查询数据", "#13C2C2", "wf_querydata"),
    NoCodeWfNodeNewBill("新增数据", "#13C2C2", "wf_newbill");

    private final String name;

    private final String bg;

    private final String icon;

    WfNodeEnum(String name, String bg, String icon) {
        this.name = name;
        this.bg = bg;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getBg() {
        return bg;
    }

    public String getIcon() {
        return icon;
    }
}
