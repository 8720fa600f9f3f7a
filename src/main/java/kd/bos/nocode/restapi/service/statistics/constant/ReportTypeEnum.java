/*
 * Statistics types, each with the lowercase code used in requests and as a result key.
 */
package kd.bos.nocode.restapi.service.statistics.constant;

/**
 * 统计类型
 */
public enum ReportTypeEnum {

    /** 分组计数 */
    GROUP("group"),
    /** 求和 */
    SUM("sum"),
    /** 平均值 */
    AVG("avg"),
    /** 计数 */
    COUNT("count"),
    /** 最大值 */
    MAX("max"),
    /** 最小值 */
    MIN("min");

    private final String code;

    ReportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matching ignores case, so "SUM" and "sum" both give SUM; an unknown or null code gives null
     * rather than an exception, so callers must check it.
     */
    public static ReportTypeEnum of(String code) {
        for (ReportTypeEnum type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
