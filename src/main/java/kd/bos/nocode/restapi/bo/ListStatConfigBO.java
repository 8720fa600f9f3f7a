/*
 * Holds one list statistics setting: the field number and the statistic type, both required
 * through @NotEmpty validation, plus an optional default value and that value's type; the class
 * only stores and exposes these four strings.
 */
package kd.bos.nocode.restapi.bo;

import javax.validation.constraints.NotEmpty;

/**
 *@Description 列表统计的配置
 **/
public class ListStatConfigBO {
    /**
     * 字段 number ，必填
     */
    @NotEmpty(message = "不能为空")
    private String fieldName;

    /**
     * 统计类型 ，必填
     */
    @NotEmpty(message = "不能为空")
    private String rptType;

    /**
     * 默认值
     */
    private String fieldValue;

    /**
     * 默认值类型
     */
    private String panelType;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getPanelType() {
        return panelType;
    }

    public void setPanelType(String panelType) {
        this.panelType = panelType;
    }

    /**
     * Wraps each value in single quotes, so a null field prints as 'null' and an empty one as '',
     * which keeps the two apart in logs.
     */
    @Override
    public String toString() {
        return "ListStatConfigBO{" +
                "fieldName='" + fieldName + '\'' +
                ", rptType='" + rptType + '\'' +
                ", fieldValue='" + fieldValue + '\'' +
                ", panelType='" + panelType + '\'' +
                '}';
    }
}
