// Stand-in for the platform's kd.bos.permission.nocode.model.AppManageTypeEnum: whether a role manages its app.
package kd.bos.permission.nocode.model;

public enum AppManageTypeEnum {
    ALL, NONE
}
