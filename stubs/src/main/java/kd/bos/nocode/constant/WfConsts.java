// Stand-in for the platform's kd.bos.nocode.constant.WfConsts: workflow constants of no-code forms.
package kd.bos.nocode.constant;

import java.util.regex.Pattern;

public final class WfConsts {

    /** A process variable such as ${proc.x}. */
    public static final Pattern varProcPattern = Pattern.compile("\\$\\{proc\\.[^}]+}");

    /** A record field such as ${model.x}. */
    public static final Pattern varModelPattern = Pattern.compile("\\$\\{model\\.([^}]+)}");

    /** Any variable such as ${model.x} or ${proc.x}. */
    public static final Pattern varPattern = Pattern.compile("\\$\\{(model|proc)\\.[^}]+}");

    private WfConsts() {
    }

    /** The workflow lock status of a record. */
    public enum WfLockStatusEnum {

        UNLOCK("0", "未锁定"),
        LOCKED("1", "流程锁定中");

        public static final String LOCK_STATUS_KEY = "lockstatus";

        public static final String LOCK_STATUS_NAME = "流程锁定状态";

        private final String code;

        private final String name;

        WfLockStatusEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /** The outcome of a query node. */
    public enum QueryResultEnum {

        HasData("hasData", "有数据"),
        NonData("nonData", "无数据");

        private final String code;

        private final String name;

        QueryResultEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }

    /** The outcome of an audit node. */
    public enum AuditResultEnum {

        Consent("consent", "同意"),
        Terminate("terminate", "终止");

        private final String code;

        private final String name;

        AuditResultEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
