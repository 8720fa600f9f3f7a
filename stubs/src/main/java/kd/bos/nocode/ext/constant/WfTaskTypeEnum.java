// Stand-in for the platform's kd.bos.nocode.ext.constant.WfTaskTypeEnum: the task boxes of a user.
package kd.bos.nocode.ext.constant;

public enum WfTaskTypeEnum {
    toHandle, handled, toApply, applyed, toApply_and_applyed
}
