package kd.bos.nocode.mservice;

/**
 * 低代码表单规则服务
 */
public interface NoCodeRuleService {

    /**
     * 把源表单的规则复制给目标表单
     */
    void copyRules(String srcFormId, String targetFormId);
}
