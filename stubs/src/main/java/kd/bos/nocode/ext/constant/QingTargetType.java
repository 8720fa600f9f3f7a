// Stand-in for the platform's kd.bos.nocode.ext.constant.QingTargetType: field types of the light-analysis tool.
package kd.bos.nocode.ext.constant;

public enum QingTargetType {
    STRING, NUMBER, DATETIME
}
