/*
 * Immutable holder for one handler of a workflow node: the three strings are fixed at construction
 * and returned as given, with no null checks.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 流程节点的处理人：用户id、名称和头像
 */
public class ApproverInfo {

    private final String handlerId;

    private final String name;

    private final String avatar;

    public ApproverInfo(String handlerId, String name, String avatar) {
        this.handlerId = handlerId;
        this.name = name;
        this.avatar = avatar;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
