package kd.bos.nocode.restapi.service.customimport.mapping;

import java.io.Serializable;
import java.util.Map;

/**
 * Excel行数据映射
 */
public class ExcelRowMappingInformation implements Serializable {
    private Map<String, CellMappingInformation> cellInfors;
    private String billId;
    private boolean error;
    private String rowSeq;
    private String rowErrMsg;

    /**
     * Instantiates a new Excel row mapping information.
     */
    public ExcelRowMappingInformation() {
    }

    /**
     * Instantiates a new Excel row mapping information.
     *
     * @param cellInfors the cell infors
     */
    public ExcelRowMappingInformation(Map<String, CellMappingInformation> cellInfors) {
        // Stores the caller's map itself, so later changes to it show here. The no-argument
        // constructor leaves this map null and error false.
        this.cellInfors = cellInfors;
    }

    /**
     * Gets cell infors.
     *
     * @return the cell infors
     */
    public Map<String, CellMappingInformation> getCellInfors() {
        return cellInfors;
    }

    /**
     * Sets cell infors.
     *
     * @param cellInfors the cell infors
     */
    public void setCellInfors(Map<String, CellMappingInformation> cellInfors) {
        // Replaces the map reference without copying it.
        this.cellInfors = cellInfors;
    }

    /**
     * Gets bill id.
     *
     * @return the bill id
     */
    public String getBillId() {
        return billId;
    }

    /**
     * Sets bill id.
     *
     * @param billId the bill id
     */
    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * Is error boolean.
     *
     * @return the boolean
     */
    public boolean isError() {
        return error;
    }

    /**
     * Sets error.
     *
     * @param error the error
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Gets row seq.
     *
     * @return the row seq
     */
    public String getRowSeq() {
        return rowSeq;
    }

    /**
     * Sets row seq.
     *
     * @param rowSeq the row seq
     */
    public void setRowSeq(String rowSeq) {
        this.rowSeq = rowSeq;
    }

    /**
     * Gets row err msg.
     *
     * @return the row err msg
     */
    public String getRowErrMsg() {
        return rowErrMsg;
    }

    /**
     * Sets row err msg.
     *
     * @param rowErrMsg the row err msg
     */
    public void setRowErrMsg(String rowErrMsg) {
        this.rowErrMsg = rowErrMsg;
    }
}
