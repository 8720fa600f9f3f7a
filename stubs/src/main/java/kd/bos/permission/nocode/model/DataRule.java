// Stand-in for the platform's kd.bos.permission.nocode.model.DataRule: which records a role reaches.
package kd.bos.permission.nocode.model;

public class DataRule {

    private DataRuleTypeEnum type;

    /** Filter rows as JSON ({fieldName, compareType, value}), for OWN and CUSTOM. */
    private String noCodeRule;

    public DataRuleTypeEnum getType() {
        return type;
    }

    public void setType(DataRuleTypeEnum type) {
        this.type = type;
    }

    public String getNoCodeRule() {
        return noCodeRule;
    }

    public void setNoCodeRule(String noCodeRule) {
        this.noCodeRule = noCodeRule;
    }
}
