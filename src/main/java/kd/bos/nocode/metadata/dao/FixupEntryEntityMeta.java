/*
 * Adjusts no-code form and entity metadata in place so that bill headers and entry tables get
 * their standard extras. First, the header receives a workflow lock-status select field if it does
 * not already have one. Then each no-code entry table that is not yet inside an advanced container
 * is wrapped in a new container. That container holds a child panel for the table and a toolbar
 * with new-row, batch-import and batch-export buttons. The table also gets an operation column
 * with a delete item. All changes sit between beginInit and endInit, followed by createIndex, and
 * repeat runs are skipped by the header key check and the table parent check.
 */
package kd.bos.nocode.metadata.dao;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.AdvConToolbarAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.entity.NoCodeEntryEntity;
import kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
import kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConAp;
import kd.bos.nocode.ext.metadata.form.container.NoCodeAdvConBarItemAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeEntryAp;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public class FixupEntryEntityMeta {
    /**
     * Button style given to the new-row toolbar button only.
     */
    private final static String ADVCONBARITEM_TYPE_GHOST = "ghost";
    /**
     * Operation type values stored on the four generated entry operations.
     */
    private final static String NEW_ENTRY = "newentry";
    private final static String DELETE_ENTRY = "deleteentry";
    private final static String BATCH_IMPORT_DATA = "importdata";
    private final static String BATCH_EXPORT_DATA = "exportlist";

    /**
     * Display names for the import and export operations.
     */
    private final static String BATCH_IMPORT_TITLE= "批量导入";
    private final static String BATCH_EXPORT_TITLE = "批量导出";

    /**
     * Icon names for the new-row, import and export toolbar buttons, in that order.
     */
    private final static String NCICON_ZENGJIA_YUAN = "zengjia-yuan";
    private final static String NCICON_DAORU = "daoru";
    private final static String NCICON_DAOCHU = "daochu";

    private FixupEntryEntityMeta() {

    }

    /**
     * Package-level entry point that changes both metadata objects in place and returns nothing.
     * It does nothing unless both are non-null and the form's model type is "NoCodeModel",
     * compared ignoring case.
     */
    protected static void fixup(FormMetadata formMeta, EntityMetadata entityMeta) {

        if (formMeta == null
                || entityMeta == null
                || !"NoCodeModel".equalsIgnoreCase(formMeta.getModelType())) {
            return;
        }

        // 开始绑定动态表单
        formMeta.beginInit();

        // fixup 单据头
        fixupNoCodeBillEntity(entityMeta);

        // 查找分录字段，并生成相关关联配置
        List<ControlAp<?>> entryAps = formMeta.getItems().stream().filter(NoCodeEntryAp.class::isInstance).collect(Collectors.toList());
        // The entry controls are first collected into a separate list. Because of that, the
        // controls added to formMeta.getItems() during the loop are not iterated over.
        if (!entryAps.isEmpty()) {
            for(ControlAp<?> entryAp:entryAps){
                NoCodeEntryAp noCodeEntryAp =  (NoCodeEntryAp)entryAp;
                fixupNoCodeEntryAp(formMeta,entityMeta,noCodeEntryAp);
            }
        }

        // 结束绑定动态表单
        formMeta.endInit();
        // Runs last, after endInit, once every generated control and field has been added.
        formMeta.createIndex(true);

    }

    /*
    * 配置nocode单据头
     */
    private static void fixupNoCodeBillEntity(EntityMetadata entityMeta) {
        // Only the first NoCodeBillEntity found is used; metadata without one gets no lock field.
        List<EntityItem<?>> collect = entityMeta.getItems().stream().filter(NoCodeBillEntity.class::isInstance).collect(Collectors.toList());
        if (collect.isEmpty()) {
            return;
        }
        NoCodeBillEntity billEntity = (NoCodeBillEntity)collect.get(0);
        // Compares the key ignoring case, so a second run does not add a duplicate lock-status
        // field.
        if (billEntity.getItems().stream().anyMatch(i -> WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY.equalsIgnoreCase(i.getKey()))) {
            return;
        }
        NoCodeSelectItemField wfLockStatus = new NoCodeSelectItemField();
        // A fresh random id on each call; the field is linked to the header through its parent id.
        wfLockStatus.setId(Uuid16.create().toString());
        wfLockStatus.setKey(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        wfLockStatus.setParentId(billEntity.getId());
        wfLockStatus.setName(new LocaleString(WfConsts.WfLockStatusEnum.LOCK_STATUS_NAME));
        // The column name is the lock-status key prefixed with "f". For example, a key "abc" gives
        // "fabc".
        String fieldName = String.format("%s%s", "f",WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
        wfLockStatus.setFieldName(fieldName);
        // The field is excluded from copy, import, export, bulk edit, F7 batch fill, conversion
        // and Qing analysis.
        wfLockStatus.getFeatures().setCopyable(false);
        wfLockStatus.getFeatures().setImportable(false);
        wfLockStatus.getFeatures().setExportable(false);
        wfLockStatus.getFeatures().setBulkEditable(false);
        wfLockStatus.getFeatures().setF7BatchFill(false);
        wfLockStatus.getFeatures().setConvertTote(false);
        wfLockStatus.setSupportQingAnalysis(false);
        // The select offers two options, unlock then locked, using each enum entry's code as the
        // value and its name as the label.
        CustomSelectContent customContent = new CustomSelectContent();
        customContent.setBgcSwitch(false);
        SelectItem unLock = new SelectItem();
        unLock.setValue(WfConsts.WfLockStatusEnum.UNLOCK.getCode());
        unLock.setLabel(new LocaleString(WfConsts.WfLockStatusEnum.UNLOCK.getName()));
        customContent.getOps().add(unLock);

        SelectItem locked = new SelectItem();
        locked.setValue(WfConsts.WfLockStatusEnum.LOCKED.getCode());
        locked.setLabel(new LocaleString(WfConsts.WfLockStatusEnum.LOCKED.getName()));
        customContent.getOps().add(locked);

        wfLockStatus.setCustomContent(customContent);

        // The field is registered in the header's own items and in the entity metadata's item
        // list, so both views contain it.
        billEntity.getItems().add(wfLockStatus);
        entityMeta.getItems().add(wfLockStatus);
    }

    /**
     * Wraps one entry table in a new advanced container unless it is already inside one.
     */
    private static void fixupNoCodeEntryAp(FormMetadata formMeta, EntityMetadata entityMeta, NoCodeEntryAp noCodeEntryAp) {

        // 检查是否已有高级面板（表格已放入高级面板子容器）
        boolean fixuped = formMeta.getItems().stream().anyMatch(i -> i.getId().equalsIgnoreCase(noCodeEntryAp.getParentId())
                && (i instanceof AdvConAp || i instanceof AdvConChildPanelAp));
        if (fixuped) {
            return;
        }

        // The same random value serves as both the id and the key.
        String advconapId = Uuid16.create().toString();
        NoCodeAdvConAp advconap = new NoCodeAdvConAp();
        advconap.setKey(advconapId);
        advconap.setName(noCodeEntryAp.getName());
        advconap.setId(advconapId);
        advconap.setIndex(2);
        // The container takes the table's old parent, column span and index, so it occupies the
        // table's former place.
        advconap.setParentId(noCodeEntryAp.getParentId());
        advconap.setCollapsible(true);
        advconap.setGrow(0);
        advconap.setShrink(0);
        advconap.setColumnSpan(noCodeEntryAp.getColumnSpan());
        // This second index call decides the final value, copying the table's index over the 2 set
        // above.
        advconap.setIndex(noCodeEntryAp.getIndex());
        addControl(formMeta, entityMeta, advconap, noCodeEntryAp);
    }

    /**
     * Builds the operations and controls for one table and moves the table into the new child
     * panel. The table's entry must be a NoCodeEntryEntity, or the cast throws ClassCastException.
     */
    private static void addControl(FormMetadata formMeta, EntityMetadata entityMeta, AdvConAp advconap, NoCodeEntryAp noCodeEntryAp) {

        NoCodeEntryEntity entryEntity = (NoCodeEntryEntity)noCodeEntryAp.getEntry();

        //region 增加默认columOp
        Operation newEntryOperation = new Operation();
        // Operation ids are lowercased and reused as keys. Toolbar buttons and the column item
        // refer to an operation by this same string, so id and key must stay equal.
        String newEntryOperationId = Uuid16.create().toString().toLowerCase();
        newEntryOperation.setId(newEntryOperationId);
        newEntryOperation.setKey(newEntryOperationId);
        newEntryOperation.setName(new LocaleString("新增分录"));
        newEntryOperation.setOperationType(NEW_ENTRY);
        EntryOpParameter newOpParam = new EntryOpParameter();
        // Each parameter carries the entry's id, which ties the operation to this table.
        newOpParam.setEntryId(entryEntity.getId());
        newEntryOperation.setParameter(newOpParam);

        Operation deleteEntryOperation = new Operation();
        String deleteEntryOperationId = Uuid16.create().toString().toLowerCase();
        deleteEntryOperation.setId(deleteEntryOperationId);
        deleteEntryOperation.setKey(deleteEntryOperationId);
        deleteEntryOperation.setName(new LocaleString("删除分录"));
        deleteEntryOperation.setOperationType(DELETE_ENTRY);
        EntryOpParameter delOpParam = new EntryOpParameter();
        delOpParam.setEntryId(entryEntity.getId());
        deleteEntryOperation.setParameter(delOpParam);

        //endregion

        //region 增加默认批量导入导出
        Operation batchImportOperation = new Operation();
        String batchImportOperationId = Uuid16.create().toString().toLowerCase();
        batchImportOperation.setId(batchImportOperationId);
        batchImportOperation.setKey(batchImportOperationId);
        batchImportOperation.setName(new LocaleString(BATCH_IMPORT_TITLE));
        batchImportOperation.setOperationType(BATCH_IMPORT_DATA);
        EntryOpParameter batchImportOpParam = new EntryOpParameter();
        batchImportOpParam.setEntryId(entryEntity.getId());
        batchImportOperation.setParameter(batchImportOpParam);

        Operation batchExportOperation = new Operation();
        String batchExportOperationId = Uuid16.create().toString().toLowerCase();
        batchExportOperation.setId(batchExportOperationId);
        batchExportOperation.setKey(batchExportOperationId);
        batchExportOperation.setName(new LocaleString(BATCH_EXPORT_TITLE));
        batchExportOperation.setOperationType(BATCH_EXPORT_DATA);
        EntryOpParameter batchExportOpParam = new EntryOpParameter();
        batchExportOpParam.setEntryId(entryEntity.getId());
        batchExportOperation.setParameter(batchExportOpParam);
        //endregion

        List<Operation> operations = entityMeta.getRootEntity().getOperations();
        operations.add(newEntryOperation);
        operations.add(deleteEntryOperation);
        operations.add(batchImportOperation);
        operations.add(batchExportOperation);

        List<ControlAp<?>> formItems = formMeta.getItems();
        AdvConChildPanelAp advConChildPanelAp = new AdvConChildPanelAp();
        String advConChildPanelApId = Uuid16.create().toString();
        advConChildPanelAp.setId(advConChildPanelApId);
        advConChildPanelAp.setKey(advConChildPanelApId);
        advConChildPanelAp.setName(new LocaleString("高级面板子容器"));
        // The child panel (index 1) and the toolbar (index 2) are both direct children of the new
        // container.
        advConChildPanelAp.setParentId(advconap.getId());
        advConChildPanelAp.setIndex(1);
        advConChildPanelAp.setDirection("column");
        advConChildPanelAp.setWrap(false);
        advConChildPanelAp.setAlignItems("stretch");

        AdvConToolbarAp advConToolbarAp = new AdvConToolbarAp();
        String advConToolbarApId = Uuid16.create().toString();
        advConToolbarAp.setId(advConToolbarApId);
        advConToolbarAp.setKey(advConToolbarApId);
        advConToolbarAp.setName(new LocaleString("高级面板工具栏"));
        advConToolbarAp.setParentId(advconap.getId());
        advConToolbarAp.setIndex(2);

        NoCodeAdvConBarItemAp tbNew = new NoCodeAdvConBarItemAp();
        String tbNewId = Uuid16.create().toString();
        tbNew.setId(tbNewId);
        tbNew.setKey(tbNewId);
        tbNew.setName(new LocaleString("新增一行"));
        // Links the button to the new-entry operation through its lowercased id.
        tbNew.setOperationKey(newEntryOperationId);
        tbNew.setParentId(advConToolbarAp.getId());
        tbNew.setBtnType(ADVCONBARITEM_TYPE_GHOST);
        tbNew.setIcon(NCICON_ZENGJIA_YUAN);
        tbNew.setIndex(0);

        NoCodeAdvConBarItemAp tbBatchImport = new NoCodeAdvConBarItemAp();
        String tbBatchImportId = Uuid16.create().toString();
        tbBatchImport.setId(tbBatchImportId);
        tbBatchImport.setKey(tbBatchImportId);
        tbBatchImport.setName(new LocaleString("批量导入"));
        tbBatchImport.setOperationKey(batchImportOperationId);
        tbBatchImport.setParentId(advConToolbarAp.getId());
        tbBatchImport.setIcon(NCICON_DAORU);
        tbBatchImport.setIndex(1);
        // The entry control's flag chooses the visibility value: null when the import button
        // should show, otherwise "". The export button below follows the same pattern with its own
        // flag.
        if (noCodeEntryAp.isShowBatImportBtn()){
            tbBatchImport.setVisible(null);
        }else{
            tbBatchImport.setVisible("");
        }

        NoCodeAdvConBarItemAp tbBatchExport = new NoCodeAdvConBarItemAp();
        String tbBatchExportId = Uuid16.create().toString();
        tbBatchExport.setId(tbBatchExportId);
        tbBatchExport.setKey(tbBatchExportId);
        tbBatchExport.setName(new LocaleString("批量导出"));
        tbBatchExport.setOperationKey(batchExportOperationId);
        tbBatchExport.setParentId(advConToolbarAp.getId());
        tbBatchExport.setIcon(NCICON_DAOCHU);
        tbBatchExport.setIndex(2);
        if (noCodeEntryAp.isShowBatExportBtn()){
            tbBatchExport.setVisible(null);
        }else{
            tbBatchExport.setVisible("");
        }

        // Moving the table under the child panel is what the parent check in fixupNoCodeEntryAp
        // relies on. The table itself is not added to the form again; only its parent changes.
        noCodeEntryAp.setParentId(advConChildPanelAp.getId());

        OperationColumnAp operColAp  = new OperationColumnAp();
        String operColApId = Uuid16.create().toString();
        operColAp.setId(operColApId);
        // The operation column is a child of the table, with a width of "80".
        operColAp.setParentId(noCodeEntryAp.getId());
        operColAp.setIndex(99);
        operColAp.setKey(operColApId);
        operColAp.setName(new LocaleString("操作"));
        operColAp.setWidth(new LocaleString("80"));

        OperationColItem delColItem = new OperationColItem();
        String delColItemId = Uuid16.create().toString();
        delColItem.setId(delColItemId);
        // The delete operation is reachable only through this column item, since the toolbar has
        // no delete button.
        delColItem.setOperationKey(deleteEntryOperationId);
        delColItem.setOperationName(new LocaleString("删除"));

        operColAp.getOperationColItems().add(delColItem);

        // The new controls enter the form's item list only here, after they are fully configured
        // and linked by parent ids.
        formItems.add(advconap);
        formItems.add(advConChildPanelAp);

        formItems.add(advConToolbarAp);
        formItems.add(tbNew);
        formItems.add(tbBatchImport);
        formItems.add(tbBatchExport);
        formItems.add(operColAp);
    }
}
