/*
 * Holds what an export needs: the form, its main entity type and the ordered list of field keys to
 * write as columns. The constructor fills in the default columns, and callers may replace them
 * through setColSeq. Captions and the form name are read from the entity type in the current
 * locale.
 */
package kd.bos.nocode.restapi.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PictureProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * 导出配置：表单与导出的列（字段标识，按顺序），表头为字段名称
 */
public class ExportConfig {

    private final MainEntityType dataEntityType;

    private final String formId;

    /**
     * This list is mutable, and getColSeq returns the held list itself, whether it is the
     * constructor's default or one passed in later.
     */
    private List<String> colSeq = new ArrayList<>();

    /**
     * 默认导出表单主实体上可导出的全部字段（附件、图片、富文本、图形不能导出），当前用户无权查看的字段除外
     */
    public ExportConfig(MainEntityType dataEntityType, String formId) {
        this.dataEntityType = dataEntityType;
        this.formId = formId;
        // Fields are taken in the order the direct-field map yields them, which sets the default
        // column order.
        for (IDataEntityProperty property : ListConfigUtils.getDirectFields(formId).values()) {
            if (!(property instanceof NoCodeAttachmentProp || property instanceof PictureProp
                    || property instanceof NoCodeRichTextProp || property instanceof NoCodeGraphicDisplayProp)) {
                colSeq.add(property.getName());
            }
        }
        // Fields the current user may not view are removed after the type filter; they are looked
        // up by the form's app number and the form id.
        colSeq.removeAll(NoCodePermHelper.getNoViewFieldPermSet(MetadataDao.getAppNumberByEntityNumber(formId), formId));
    }

    public String getFormId() {
        return formId;
    }

    public List<String> getColSeq() {
        return colSeq;
    }

    public void setColSeq(List<String> colSeq) {
        this.colSeq = colSeq;
    }

    /**
     * 表单名称，用作页签与文件名
     */
    public String getFormName() {
        return dataEntityType.getDisplayName().getLocaleValue();
    }

    /**
     * 列的表头：字段名称
     */
    public String getCaption(String key) {
        IDataEntityProperty property = dataEntityType.findProperty(key);
        // A key with no property on the entity uses the key itself as its caption.
        return property == null ? key : property.getDisplayName().getLocaleValue();
    }
}
