// Stand-in for the platform's kd.bos.permission.nocode.model.DataRuleTypeEnum: every record, own records or a filter.
package kd.bos.permission.nocode.model;

public enum DataRuleTypeEnum {
    ALL, OWN, CUSTOM
}
