// Stand-in for the platform's kd.bos.nocode.constant.FlowChartStatusEnum: how a node shows on the flow chart.
package kd.bos.nocode.constant;

public enum FlowChartStatusEnum {
    exception_terminate, done, todo
}
