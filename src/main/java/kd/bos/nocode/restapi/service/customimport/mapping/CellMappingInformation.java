/*
 * Serializable bean for one Excel cell in an import mapping. It holds the cell's column sequence
 * and text value, the bill field it maps to, an error flag with its message, and extra values for
 * a selected option, auto options, a referenced bill and pictures.
 */
package kd.bos.nocode.restapi.service.customimport.mapping;

import java.io.Serializable;
import java.util.Set;

/**
 * Excel单元格映射：列序号、单元格值、对应的单据字段及校验结果
 */
public class CellMappingInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Column sequence is kept as text, not as a number.
     */
    private String seq;
    private String cellValue;
    private String billFieldId;
    /**
     * error and errMessage are set independently; nothing here keeps them consistent.
     */
    private boolean error;
    private String errMessage;
    private String selectValue;
    private boolean dataAutoOptions;
    private String refBillId;
    /**
     * Null until set; every element must itself be serializable for this object to serialize.
     */
    private Set<PictureInformation> pictureInformations;

    /**
     * Leaves every field null or false, so setters must fill it.
     */
    public CellMappingInformation() {
    }

    /**
     * Sets only the sequence and value; the mapping and validation fields start empty.
     */
    public CellMappingInformation(String seq, String cellValue) {
        this.seq = seq;
        this.cellValue = cellValue;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public String getBillFieldId() {
        return billFieldId;
    }

    public void setBillFieldId(String billFieldId) {
        this.billFieldId = billFieldId;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    public String getSelectValue() {
        return selectValue;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public boolean isDataAutoOptions() {
        return dataAutoOptions;
    }

    public void setDataAutoOptions(boolean dataAutoOptions) {
        this.dataAutoOptions = dataAutoOptions;
    }

    public String getRefBillId() {
        return refBillId;
    }

    public void setRefBillId(String refBillId) {
        this.refBillId = refBillId;
    }

    public Set<PictureInformation> getPictureInformations() {
        return pictureInformations;
    }

    public void setPictureInformations(Set<PictureInformation> pictureInformations) {
        this.pictureInformations = pictureInformations;
    }
}
