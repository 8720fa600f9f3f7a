/*
 * Immutable counterpart of DecisionOption: the constructor is private, so instances come only from
 * of, and with no setters a built option never changes.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 返回给处理人的决策项
 */
public class DecisionOptionVO {

    private final String number;

    private final String name;

    private final boolean auditMessageMustInput;

    private DecisionOptionVO(String number, String name, boolean auditMessageMustInput) {
        this.number = number;
        this.name = name;
        this.auditMessageMustInput = auditMessageMustInput;
    }

    /**
     * Passes the values through unchanged; null number or name are accepted.
     */
    public static DecisionOptionVO of(String number, String name, boolean auditMessageMustInput) {
        return new DecisionOptionVO(number, name, auditMessageMustInput);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isAuditMessageMustInput() {
        return auditMessageMustInput;
    }
}
