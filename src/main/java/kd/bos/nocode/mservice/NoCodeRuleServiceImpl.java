/*
 * Implements rule copying by passing one source-to-target form id pair to
 * RuleServiceHelper.cloneRules.
 */
package kd.bos.nocode.mservice;

import java.util.Collections;

import kd.bos.nocode.utils.RuleServiceHelper;

/**
 * 低代码表单规则服务：规则由平台的规则服务保存
 */
public class NoCodeRuleServiceImpl implements NoCodeRuleService {

    @Override
    public void copyRules(String srcFormId, String targetFormId) {
        // A one-entry map lets the bulk clone call copy a single form's rules.
        RuleServiceHelper.cloneRules(Collections.singletonMap(srcFormId, targetFormId));
    }
}
