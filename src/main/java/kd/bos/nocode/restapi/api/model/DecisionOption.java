/*
 * Mutable bean for a decision item as configured on an approval node; DecisionOptionVO carries the
 * same three values in immutable form. The must-input flag is primitive, so it defaults to false.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 审批节点配置的决策项：编码（审批动作）、名称，以及是否必须填写审批意见
 */
public class DecisionOption {

    private String number;

    private String name;

    private boolean auditMessageMustInput;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAuditMessageMustInput() {
        return auditMessageMustInput;
    }

    public void setAuditMessageMustInput(boolean auditMessageMustInput) {
        this.auditMessageMustInput = auditMessageMustInput;
    }
}
