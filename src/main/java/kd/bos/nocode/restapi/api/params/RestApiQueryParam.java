/*
 * Parameters for a paged query: the fields to select, an ordering string, page number and size,
 * preselected ids, a result-shape flag and a share id.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 查询参数
 */
public class RestApiQueryParam extends RestApiParam<Object> {

    /**
     * Null by default, unlike selectedIds, which starts as an empty list.
     */
    private Set<String> select;

    private String order_by;

    /**
     * The defaults make an unset request ask for page 1 with 20 rows; the setters accept any int,
     * zero and negative values included, without checks.
     */
    private int page_no = 1;

    private int page_size = 20;

    private List<Object> selectedIds = new ArrayList<>();

    /**
     * Primitive, so false unless set.
     */
    private boolean dyObjResult;

    private String shareId;

    public Set<String> getSelect() {
        return select;
    }

    public void setSelect(Set<String> select) {
        this.select = select;
    }

    public String getOrder_by() {
        return order_by;
    }

    public void setOrder_by(String order_by) {
        this.order_by = order_by;
    }

    public int getPage_no() {
        return page_no;
    }

    public void setPage_no(int page_no) {
        this.page_no = page_no;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public List<Object> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Object> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }

    public String getShareId() {
        return shareId;
    }

    public void setShareId(String shareId) {
        this.shareId = shareId;
    }
}
