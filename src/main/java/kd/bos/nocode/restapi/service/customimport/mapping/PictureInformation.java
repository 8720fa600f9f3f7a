/*
 * Serializable holder for one picture inserted into an Excel sheet. It records the cell the
 * picture sits in (curRow, curCol) and the descriptor of the uploaded file (uid, name, size, url,
 * status, uploadTime). equals and hashCode are not overridden, so two pictures in the same cell
 * stay distinct in sets and maps.
 */
package kd.bos.nocode.restapi.service.customimport.mapping;

import java.io.Serializable;

/**
 * Excel中插入的图片：所在单元格及上传后的文件信息（与上传控件的文件描述一致）。
 * 同一单元格可有多张图片，故按对象本身比较。
 */
public class PictureInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so an unset row or column reads as null rather than 0.
     */
    private Integer curRow;
    private Integer curCol;
    private String uid;
    private String name;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long size;
    private String url;
    private String status;
    private String uploadTime;

    public Integer getCurRow() {
        return curRow;
    }

    public void setCurRow(Integer curRow) {
        this.curRow = curRow;
    }

    public Integer getCurCol() {
        return curCol;
    }

    public void setCurCol(Integer curCol) {
        this.curCol = curCol;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }
}
