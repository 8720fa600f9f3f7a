/*
 * Prepares and performs a spreadsheet import into a no-code form. The preview path fills the
 * caller's column-to-field config with each field's display name, type and date format, taken from
 * a cached or freshly built property list. It then requires a match condition on reference fields
 * and tags each sheet row as new or as replacing an existing bill, by matching the
 * update-condition fields against loaded bills. Finally it validates cells by type, recording
 * error messages, resolved ids and option values on the cells. saveData turns the checked rows
 * into bills and saves them, and buildErrorReport writes failed rows to a streamed workbook
 * uploaded to the temp file cache. One distributed cache, keyed by url, holds form config, preview
 * data and a temp file path until clearCache removes them.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.entity.field.IDateFormatSupport;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiPropertyConfigResult;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 自定义导入工具类
 */
public class CustomImportHelper {

    private static final Log log = LogFactory.getLog(CustomImportHelper.class);

    /**
     * Keys of the preview map: the head list is only ever read at index 0, as the single header
     * row, while the row list holds the data rows in sheet order.
     */
    private static final String EXCEL_HEAD = "excelHead";
    private static final String EXCEL_ROW = "excelRow";
    /**
     * Key of an extra cell added to every row and to the head during preview; its value is the
     * row's tag text and its seq is one past the sheet's columns.
     */
    private static final String ROW_TAG = "rowTag";
    private static final String FIELDTYPE = "fieldType";
    private static final String ID = "id";
    /**
     * Cache key prefix; the full key is url + this + formId, holding the JSON of the form's field
     * config list for one hour.
     */
    public static final String FORM_CONFIG = "nocode_customimport_form_config_by_";
    /**
     * Cache key prefix that is followed by url; its value is a local temp file path, which
     * clearCache deletes before removing the key.
     */
    private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";
    /**
     * The full preview key is url + this + sheetName + "_row_" + row + "_col_" + col, the form
     * clearCache rebuilds to remove it.
     */
    public static final String PREVIEW_DATA = "_nocode_preview_data_";
    /**
     * upload shortens longer file names to this many characters, keeping the extension.
     */
    private static final int MAX_FILE_NAME_LENGTH = 50;

    /**
     * One cache region shared by every static method here, and exposed through getCache so that
     * other classes read and write the same keys.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));

    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    /**
     * Throws even when the constructor is reached through reflection, so no instance can exist.
     */
    private CustomImportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Reference types are refbill, user and org, compared case-insensitively; a null type gives
     * false because the literal is the receiver.
     */
    public static boolean isRefBill(String fieldType) {
        return "refbill".equalsIgnoreCase(fieldType) || "user".equalsIgnoreCase(fieldType) || "org".equalsIgnoreCase(fieldType);
    }

    /**
     * 导入前效验数据
     * @param formId                  导入表单标识
     * @param url                     当前Url
     * @param previewData             预览数据
     * @param isUpdate                是否更新
     * @param updateConds             更新条件
     * @param config                  前端传递过来的 配置
     * @return 组装好的预览数据
     */
    public static Map<String, List<ExcelRowMappingInformation>> buildImportPreviewData(String formId,
                                                                                       String url,
                                                                                       Map<String, List<ExcelRowMappingInformation>> previewData,
                                                                                       boolean isUpdate,
                                                                                       List<String> updateConds,
                                                                                       Map<String, Map<String, Object>> config) {

        // Must run first: it adds the fieldName, fieldType and formatType entries that
        // checkConfig, the filter builders and checkPreviewData read with toString, so each
        // configured field id has to appear in the form's field list.
        completeConfig(formId, url, config, previewData);

        checkConfig(config);

        // Holds the tag cell's seq; it is recomputed for each row, and the value from the last row
        // is reused for the head's tag cell, staying 0 when there are no rows.
        int size = 0;
        // Matching against existing bills only happens when updating with at least one condition;
        // otherwise every row is tagged as new.
        if (isUpdate && CollectionUtil.isNotEmpty(updateConds)) {
            // 1. 根据前端传来的所有配置，构建 NcFilter，用于查询数据库中已存在的单据数据
            QFilter qFilter = createQFilter(updateConds, config, previewData, formId);

            // Loads only the id and the condition fields of the bills that pass the combined
            // filter, which is enough to rebuild each bill's match key.
            DynamicObject[] alreadyExistBillData = BusinessDataServiceHelper.load(formId, "id," + String.join(",", updateConds), new QFilter[]{qFilter});

            // 2. 将已配置的字段数据拼装为一个 string，与单据id映射起来，用于对当前行数据做出识别
            Map<String, String> rowUpdateBasisMap = getRowUpdateBasis(formId, updateConds, config, alreadyExistBillData);

            // 3. 根据能否拿到单据 id，识别当前行为 ”更新“ 还是 “新增”
            for (ExcelRowMappingInformation rowMappingInformation : previewData.get(EXCEL_ROW)) {
                // A row's key concatenates, in updateConds order and with no separator, the cell
                // text under each condition's column; with conditions name and code and cells "A"
                // and "1" the key is "A1".
                Map<String, CellMappingInformation> cellInfors = rowMappingInformation.getCellInfors();
                StringBuilder curValue = new StringBuilder();
                for (String updateCond : updateConds) {
                    // Every condition must be in config and every row must have a cell under its
                    // seq.
                    curValue.append(cellInfors.get(config.get(updateCond).get("seq").toString()).getCellValue());
                }
                // The tag seq comes from this row's own cells, so rows with the same columns get
                // the same seq.
                size = getTagValue(cellInfors);
                // A matched row keeps the bill id, so saving later loads and overwrites that bill
                // instead of creating one; its tag text is "替换" (replace).
                if (rowUpdateBasisMap.containsKey(curValue.toString())) {
                    cellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(size), "替换"));
                    rowMappingInformation.setBillId(rowUpdateBasisMap.get(curValue.toString()));
                } else {
                    // Rows with no matching bill are tagged "新增" (new) and get no bill id.
                    cellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(size), "新增"));
                }
            }
        } else {
            // Without update matching every row is tagged "新增" (new) and no bill id is set.
            for (ExcelRowMappingInformation rowMappingInformation : previewData.get(EXCEL_ROW)) {
                Map<String, CellMappingInformation> cellInfors = rowMappingInformation.getCellInfors();
                size = getTagValue(cellInfors);
                cellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(size), "新增"));
            }
        }
        // The head gets a tag cell too, titled "标签", so writeHead and writeRowData emit the tag as
        // a column alongside the sheet's columns.
        Map<String, CellMappingInformation> headCellInfors = previewData.get(EXCEL_HEAD).get(0).getCellInfors();
        headCellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(size), "标签"));

        // Validation runs after tagging because buildCellErrMsg overwrites a row's tag cell with
        // "错误" (error) when one of its cells fails.
        checkPreviewData(config, previewData.get(EXCEL_ROW), formId);

        return previewData;
    }

    /**
     * ROW_TAG 从 CellMappingInformation 中拿到的是一个 String 类型的序号， 需要处理得到下一个最大序号
     */
    private static int getTagValue(Map<String, CellMappingInformation> cellInfors) {
        // Returns the largest seq plus the number of cells whose seq equals the running maximum
        // when read, at least one. Seqs 1,2,3: only the first equals value 1, so count 1, result
        // 4. Seqs 3,4: count 0 is raised to 1, result 5. Seqs 1,1,2: count 2, value 2, result 4.
        int value = 1;
        int count = 0;
        for (CellMappingInformation info : cellInfors.values()) {
            // Every seq must be an integer string, or parseInt throws NumberFormatException.
            int current = Integer.parseInt(info.getSeq());
            if (current == value) {
                count++;
            }
            value = Math.max(value, current);
        }
        if (count == 0) {
            count++;
        }
        return value + count;
    }

    /**
     * 补全前端传过来的数据 ：
     *  1. 将实际单据字段的名称放进去
     *  2. 将实际单据字段的 属性类型 放进去
     * @param formId    表单ID
     * @param url       当前URL
     * @param config    前端配置
     * @param previewData  预览数据
     */
    private static void completeConfig(String formId, String url, Map<String, Map<String, Object>> config, Map<String, List<ExcelRowMappingInformation>> previewData) {
        // The cached list is keyed by url as well as form, so each url gets its own copy; on a
        // cache miss buildRestApiPropertyConfigResults builds the list and stores it.
        String formConfigKey = FORM_CONFIG + formId;
        String cacheFormConfigStr = (String) cache.get(url + formConfigKey);

        List<RestApiPropertyConfigResult> perpropConfig;
        if (cacheFormConfigStr != null) {
            perpropConfig = SerializationUtils.fromJsonStringToList(cacheFormConfigStr, RestApiPropertyConfigResult.class);
        } else {
            // 没有缓存则生成一份，
            perpropConfig = buildRestApiPropertyConfigResults(formId, url);
        }

        ExcelRowMappingInformation excelHead = previewData.get(EXCEL_HEAD).get(0);
        // Only fields present in config are filled; formatType is null for fields whose config has
        // no format type.
        for (RestApiPropertyConfigResult restApiPropertyConfigResult : perpropConfig) {
            String fieldId = restApiPropertyConfigResult.getId();
            if (config.containsKey(fieldId)) {
                config.get(fieldId).put("fieldName", restApiPropertyConfigResult.getName());
                config.get(fieldId).put(FIELDTYPE, restApiPropertyConfigResult.getFieldType());
                config.get(fieldId).put("formatType", restApiPropertyConfigResult.getConfig().get("formatType"));
            }
        }

        // Rebuilds the head so that each column mapped to a field carries the field's display name
        // and id. A column mapped by several fields yields one entry per field: while the cell has
        // no field id it is reused under its own key, and each later match is a copy keyed by
        // column key plus field id. Columns no field maps to are dropped from the head.
        try {
            Map<String, CellMappingInformation> cellInfors = excelHead.getCellInfors();
            Map<String, CellMappingInformation> cellInfoCopy = new LinkedHashMap<>();
            for (Map.Entry<String, CellMappingInformation> entry : cellInfors.entrySet()) {
                CellMappingInformation cellInfo = entry.getValue();
                String seq = cellInfo.getSeq();
                for (String billFieldId : config.keySet()) {
                    Map<String, Object> fieldMatchConfig = config.get(billFieldId);
                    // The config's seq may be a number or a string, as everywhere else it is read as text.
                    if (seq.equals(String.valueOf(fieldMatchConfig.get("seq")))) {
                        if (null != cellInfo.getBillFieldId()) {
                            CellMappingInformation information = new CellMappingInformation();
                            // copyProperties takes the target first, so the new empty object
                            // receives the head cell's seq and other properties before name and
                            // field id are overwritten.
                            BeanUtils.copyProperties(information, cellInfo);
                            information.setCellValue(fieldMatchConfig.get("fieldName").toString());
                            information.setBillFieldId(billFieldId);
                            cellInfoCopy.put(entry.getKey() + billFieldId, information);
                        } else {
                            cellInfo.setCellValue(fieldMatchConfig.get("fieldName").toString());
                            cellInfo.setBillFieldId(billFieldId);
                            cellInfoCopy.put(entry.getKey(), cellInfo);
                        }
                    }
                }
            }
            // The head's map is replaced only if every step succeeded; on any exception the error
            // is logged, the head keeps its original cells and the config entries already filled
            // stay filled.
            excelHead.setCellInfors(cellInfoCopy);
        } catch (Exception e) {
            log.error("completeConfig error:", e);
        }
    }

    /**
     * 补全表单配置 FieldId、FieldName 等
     */
    public static List<RestApiPropertyConfigResult> buildRestApiPropertyConfigResults(String formId, String url) {

        // Each direct field of the form except entry fields becomes one result with id, display
        // name, type and a config map; the whole list is cached as JSON for an hour under url +
        // FORM_CONFIG + formId, the key completeConfig reads and clearCache removes.
        Map<String, IDataEntityProperty> directFields = ListConfigUtils.getDirectFields(formId);

        List<RestApiPropertyConfigResult> perpropConfig = new LinkedList<>();
        // 把字段名放进去
        for (IDataEntityProperty prop : directFields.values()) {
            // 过滤分录字段;
            if (prop instanceof EntryProp) {
                continue;
            }
            // getDisplayName must not be null here, because toString is called on it below.
            LocaleString name = prop.getDisplayName();

            String id = prop.getName();
            String dataType = getDataType(prop);

            RestApiPropertyConfigResult restApiPropertyConfigResult = new RestApiPropertyConfigResult();
            restApiPropertyConfigResult.setId(id);
            restApiPropertyConfigResult.setName(name.toString());
            restApiPropertyConfigResult.setFieldType(dataType);

            Map<String, Object> config = new HashMap<>();
            // isMulti defaults to false and is switched on below only for multi-valued combo and
            // reference fields.
            config.put("isMulti", false);

            if (prop instanceof NoCodeRefBillProp || prop instanceof NoCodeMulRefBillProp) {
                // fieldItems lists the id and caption of each display column of the referenced
                // bill, stored as an array in the config.
                List<Map<String, String>> fieldItems = getFieldItems(prop);
                config.put("fieldItems", fieldItems.toArray());
            }

            // && binds tighter than ||, so any NoCodeMulComboProp counts as multi, while a
            // NoCodeMulRefBillProp counts only when isMultiSelect returns true.
            if (prop instanceof NoCodeMulComboProp || prop instanceof NoCodeMulRefBillProp && ((NoCodeMulRefBillProp) prop).isMultiSelect()) {
                config.put("isMulti", true);
            }

            // Only date-capable properties get formatType; completeConfig copies it into the
            // caller's config for checkDateFormat and getRowUpdateBasis.
            if (prop instanceof IDateFormatSupport) {
                config.put("formatType", ((IDateFormatSupport) prop).getFormatType());
            }

            restApiPropertyConfigResult.setConfig(config);
            perpropConfig.add(restApiPropertyConfigResult);
        }
        // 缓存一小时
        cache.put(url + FORM_CONFIG + formId, SerializationUtils.toJsonString(perpropConfig), 1, TimeUnit.HOURS);
        return perpropConfig;
    }

    /**
     * Produces the type string that the other methods here compare against; the rich text and
     * graphic display checks come last, so those two names take precedence over whatever
     * NcEntityTypeUtil returned.
     */
    private static String getDataType(IDataEntityProperty prop) {
        // 组装数据
        String dataType = NcEntityTypeUtil.getDataType(prop);
        if (prop instanceof ComboProp) {
            // For combo properties only the part before the first "-" is kept, so a type like
            // "combo-x" becomes "combo".
            dataType = dataType.split("-")[0];
        }
        if (prop instanceof NoCodeRichTextProp) {
            dataType = "richText";
        }

        if (prop instanceof NoCodeGraphicDisplayProp) {
            dataType = "graphicDisplay";
        }

        return dataType;
    }

    /**
     * Casts to INoCodeRefBillProp; the only caller passes NoCodeRefBillProp and
     * NoCodeMulRefBillProp properties.
     */
    private static List<Map<String, String>> getFieldItems(IDataEntityProperty prop) {
        List<Map<String, String>> fieldItems = new LinkedList<>();
        List<ShowColumnInfo> showColumns = NcEntityTypeUtil.getShowColumns(((INoCodeRefBillProp)prop).getBillEntityNumber(), null);
        for(ShowColumnInfo showColumn : showColumns){
            Map<String, String> fieldItem = new LinkedHashMap<>();
            String id = showColumn.getId();
            String name = showColumn.getCaption();
            fieldItem.put("id", id);
            fieldItem.put("name", name);
            fieldItems.add(fieldItem);
        }
        return fieldItems;
    }

    /**
     * 导入前对 前端传来的配置进行检查
     * @param config 前端多来的配置
     */
    private static void checkConfig(Map<String, Map<String, Object>> config) {
        // Every config entry must already carry fieldType, filled in by completeConfig, or
        // toString throws; the first reference field without a billMatchCond fails the whole
        // preview with a message naming the field.
        for (Map<String, Object> fieldMatchConfig : config.values()) {
            String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
            // 用户、组织、关联表单类型的字段必须配置 ”匹配内容“
            if (isRefBill(fieldType) && StringUtils.isBlank(fieldMatchConfig.get("billMatchCond"))) {
                throw new KDBizException(fieldMatchConfig.get("fieldName") + "未配置匹配内容。");
            }
        }
    }

    /**
     *  根据前端传来的条件构建一个 NcFilter, 用来查询数据库中已存在的单据信息
     * @param updateConds   更新条件
     * @param config    前端配置
     * @param previewData   预览数据
     * @param formId    导入单据 ID
     * @return NcFilter
     */
    private static QFilter createQFilter(List<String> updateConds, Map<String, Map<String, Object>> config, Map<String, List<ExcelRowMappingInformation>> previewData, String formId) {
        // ANDs one condition per update field that appears in config; fields absent from config
        // are skipped, and the result stays null if none appears. Each condition covers the
        // distinct cell values of its column across all rows, so the query returns every bill
        // matching any value combination; getRowUpdateBasis then pairs bills with rows exactly.
        QFilter qFilter = null;
        for (String updateCond : updateConds) {
            if (config.containsKey(updateCond)) {
                Map<String, Object> fieldMatchConfig = config.get(updateCond);
                String seq = fieldMatchConfig.get("seq").toString();
                List<ExcelRowMappingInformation> rowLists = previewData.get(EXCEL_ROW);
                Set<String> fieldValues = new HashSet<>(rowLists.size());
                for (ExcelRowMappingInformation rowMappingInformation : rowLists) {
                    Map<String, CellMappingInformation> cellInfors = rowMappingInformation.getCellInfors();
                    // Every row must have a cell under the configured seq; the set drops repeated
                    // values.
                    fieldValues.add(cellInfors.get(seq).getCellValue());
                }

                QFilter refBillFilter = null;
                String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
                // Typed filters turn cell text into stored values: referenced bill ids, combo
                // option values, dates or numbers; any other type compares the raw text.
                if (isRefBill(fieldType)) {
                    // 用户、组织、关联表单
                    refBillFilter = buildRefBillPropNcFilter(EntityMetadataCache.getDataEntityType(formId).getProperty(updateCond),
                            updateCond,
                            fieldMatchConfig.get("billMatchCond").toString(),
                            fieldValues);
                } else if ("combo".equalsIgnoreCase(fieldType)) {
                    refBillFilter = buildComboPropNcFilter(formId, updateCond, fieldMatchConfig.get("split").toString(),
                            fieldValues);
                } else if ("date".equalsIgnoreCase(fieldType)) {
                    refBillFilter = buildDateFilter(updateCond, fieldValues);
                } else if ("number".equalsIgnoreCase(fieldType)) {
                    refBillFilter = buildNumberFilter(updateCond, fieldValues);
                }

                // The first condition starts the filter and later ones are ANDed in; when no typed
                // filter was built, including a null from buildDateFilter, the raw cell values are
                // used with "in".
                if (qFilter != null && refBillFilter == null) {
                    qFilter.and(updateCond, "in", fieldValues);
                } else if (qFilter != null) {
                    qFilter.and(refBillFilter);
                } else if (refBillFilter != null) {
                    qFilter = refBillFilter;
                } else {
                    qFilter = new QFilter(updateCond, "in", fieldValues);
                }
            }
        }

        return qFilter;
    }

    // 用户、组织、关联表单类型
    private static QFilter buildRefBillPropNcFilter(IDataEntityProperty property, String field, String billMatchCond, Set<String> values) {
        // Finds referenced bills whose billMatchCond field equals any cell value and filters the
        // form on their ids; multi-select reference fields compare ids as strings, single ones as
        // longs, and for any other property type the id set stays empty.
        INoCodeRefBillProp fieldProp = (INoCodeRefBillProp) property;
        MainEntityType refBillType = EntityMetadataCache.getDataEntityType(fieldProp.getBillEntityNumber());
        // Only the id is read from each referenced bill, which is all the filter needs.
        Map<Object, DynamicObject> refObjs = BusinessDataServiceHelper.loadFromCache(refBillType.getName(), ID, new QFilter[]{new QFilter(billMatchCond, "in", values)});

        Set<Object> ids = new LinkedHashSet<>(refObjs.size());
        if (fieldProp instanceof NoCodeMulRefBillProp) {
            for (DynamicObject refObj : refObjs.values()) {
                ids.add(refObj.getString(ID));
            }
        } else if (fieldProp instanceof NoCodeRefBillProp) {
            for (DynamicObject refObj : refObjs.values()) {
                ids.add(refObj.getLong(ID));
            }
        }
        return new QFilter(field, "in", ids);
    }

    /**
     * Translates each cell's option captions into stored option values, joined with "," in cell
     * order, and filters on those joined strings. With split ";", cell "Red;Blue" and captions
     * Red→1, Blue→2, the value is "1,2". Captions that are not options are dropped, so a cell with
     * none becomes "".
     */
    private static QFilter buildComboPropNcFilter(String formId, String billFieldId, String split, Set<String> fieldValues) {
        Map<String, String> selectValues = getSelectValues(formId, billFieldId);

        // The set holds one joined string per distinct cell, so repeated cells add one condition
        // value.
        Set<String> needFilterComboValues = new HashSet<>(fieldValues.size());

        for (String fieldValue : fieldValues) {
            String[] comboValues = null;
            if(StringUtils.isBlank(split)){
                comboValues = new String[]{fieldValue};
            } else{
                // The separator is taken literally, so "|" or "." split as typed.
                comboValues = fieldValue.split(Pattern.quote(split));
            }

            Set<String> oneComboFieldValue = new LinkedHashSet<>();
            for (String comboValue : comboValues) {
                if (selectValues.containsKey(comboValue)) {
                    oneComboFieldValue.add(selectValues.get(comboValue));
                }
            }

            needFilterComboValues.add(String.join(",", oneComboFieldValue));
        }

        return new QFilter(billFieldId, "in", needFilterComboValues);
    }

    /**
     * 构建 数字类型的 QFilter
     * @param updateCond    更新条件
     * @param fieldValues   改字段的所有值
     */
    private static QFilter buildNumberFilter(String updateCond, Set<String> fieldValues) {
        // Values are parsed into BigDecimal so the query compares numbers; equals on BigDecimal is
        // scale-sensitive, so "1.0" and "1" are both kept.
        Set<BigDecimal> filterSet = new LinkedHashSet<>(fieldValues.size());
        for (String fieldValue : fieldValues) {
            // A blank or non-numeric value matches no bill and is left out; checkPreviewData marks
            // a non-numeric cell.
            try {
                filterSet.add(new BigDecimal(fieldValue));
            } catch (NumberFormatException e) {
                // 非数值不参与匹配
            }
        }
        return new QFilter(updateCond, "in", filterSet);
    }

    /**
     * 构建 date 类型的 QFilter
     * @param updateCond    更新条件ID
     * @param fieldValues   该字段的所有值
     */
    private static QFilter buildDateFilter(String updateCond, Set<String> fieldValues) {
        // DateTimeUtils.loopParse is tried on each value and values it rejects are skipped by the
        // inner catch; the outer catch logs and returns null, which createQFilter treats as no
        // typed filter.
        try {
            Set<Date> filterSet = new LinkedHashSet<>(fieldValues.size());
            for (String fieldValue : fieldValues) {
                // A blank or unparsable value matches no bill and is left out; checkPreviewData marks
                // an unparsable cell.
                try {
                    filterSet.add(DateTimeUtils.loopParse(fieldValue));
                } catch (Exception e) {
                    // 非日期不参与匹配
                }
            }
            return new QFilter(updateCond, "in", filterSet);
        } catch (Exception e) {
            log.error("buildDateFilter failed", e);
            return null;
        }
    }

    /**
     * Maps each option's caption in the current locale to its stored value; when two options share
     * a caption the later one wins.
     */
    private static Map<String,String> getSelectValues(String formId, String billFieldId){
        List<ValueMapItem> selectItems = NcEntityTypeUtil.getSelectItems(formId, billFieldId);
        Map<String, String> selectValues = new HashMap<>(selectItems.size());
        for(ValueMapItem selectItem : selectItems){
            selectValues.put(selectItem.getName().getLocaleValue(), selectItem.getValue());
        }

        return selectValues;
    }

    /**
     * 将已配置的字段的值拼装为一个 string，后续使用这个 string 来识别当前行是 “更新”还是“新增”
     * @param formId                    导入表单ID
     * @param updateConds               更新条件
     * @param config                    前端字段配置
     * @param alreadyExistBillData      已存在单据数据
     */
    private static Map<String, String> getRowUpdateBasis(String formId, List<String> updateConds,
                                                         Map<String, Map<String, Object>> config,
                                                         DynamicObject[] alreadyExistBillData) {

        // Builds, for each loaded bill, the same key a preview row builds from its cells. Each
        // condition field is turned back into sheet text: reference fields into the referenced
        // bill's match field, combo values into captions joined with the configured split,
        // decimals without trailing zeros, dates in the field's format. When two bills produce the
        // same key, the later one keeps it.
        Map<String, String> rowUpdateBasisMap = new HashMap<>((int)Arrays.stream(alreadyExistBillData).count());
        for (DynamicObject alreadyExistBillDatum : alreadyExistBillData) {

            StringBuilder curValue = new StringBuilder();
            for (String updateCond : updateConds) {
                String idStr;
                Object obj = alreadyExistBillDatum.get(updateCond);
                // A reference field's value is the referenced object; its id is swapped for the
                // match field's text further down.
                if(obj instanceof DynamicObject){
                    idStr = ((DynamicObject) obj).getString(ID);
                }  else if(obj instanceof BigDecimal){
                    idStr = dealBigDecimal((BigDecimal)obj);
                } else if(obj instanceof Date){
                    // Rendered in the field's date format, as the sheet's date cells read.
                    String formatString = DateTimeUtils.getFormatString((String) config.get(updateCond).get("formatType"));
                    // formatType may be null for the field; getFormatString decides the pattern
                    // then.
                    idStr = new SimpleDateFormat(formatString).format((Date) obj);
                } else{
                    idStr = alreadyExistBillDatum.getString(updateCond);
                }

                // A blank field contributes nothing to the key and skips the conversion below.
                if(StringUtils.isBlank(idStr)){
                    continue;
                }

                StringBuilder fieldValue = new StringBuilder(idStr);
                Map<String, Object> fieldMatchConfig = config.get(updateCond);
                String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
                if(isRefBill(fieldType)){
                    // 用户、组织、关联表单
                    INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) alreadyExistBillDatum.getDynamicObjectType().getProperty(updateCond);
                    String refBillEntityNumber = refBillProp.getBillEntityNumber();
                    String billMatchCond = fieldMatchConfig.get("billMatchCond").toString();
                    // Reloads the referenced bill by id, reading only the match field, and
                    // replaces the id with that field's text; if several bills load, their texts
                    // are appended without a separator.
                    Map<Object, DynamicObject> refBillDyns = BusinessDataServiceHelper.loadFromCache(refBillEntityNumber, billMatchCond, new QFilter[]{new QFilter(ID, "in", fieldValue.toString())});
                    fieldValue = new StringBuilder();
                    for(DynamicObject refBillDyn : refBillDyns.values()){
                        fieldValue.append(refBillDyn.getString(billMatchCond));
                    }
                } else if("combo".equalsIgnoreCase(fieldType)){
                    // Stored combo values are "," separated; each is mapped back to every caption
                    // carrying that value and rejoined with the configured split, so "1,2" with
                    // Red→1, Blue→2 and split ";" becomes "Red;Blue", matching how the row side
                    // reads the cell.
                    String split = fieldMatchConfig.get("split").toString();
                    Map<String, String> selectValues = getSelectValues(formId, updateCond);
                    String[] comboValues = fieldValue.toString().split(",");
                    Set<String> showComboValues = new LinkedHashSet<>(comboValues.length);
                    for(String comboValue : comboValues) {
                        for(String showComboValue : selectValues.keySet()){
                            if(selectValues.get(showComboValue).equals(comboValue)){
                                showComboValues.add(showComboValue);
                            }
                        }
                    }
                    fieldValue = new StringBuilder(String.join(split, showComboValues));
                }

                // Condition values are concatenated without a separator, in updateConds order, the
                // same way buildImportPreviewData builds a row's key.
                curValue.append(fieldValue);
            }
            String id = alreadyExistBillDatum.getString(ID);
            rowUpdateBasisMap.put(curValue.toString(), id);
        }

        return rowUpdateBasisMap;
    }

    /**
     * Removes trailing zeros and avoids exponent notation, so 12.50 gives "12.5" and 100 gives
     * "100" rather than "1E+2", matching how numbers are typed in a sheet.
     */
    private static String dealBigDecimal(BigDecimal number){
        BigDecimal noZeros = number.stripTrailingZeros();
        return noZeros.toPlainString();
    }

    /**
     * 效验前端预览数据
     * @param config            配置
     * @param previewRowDatas   预览信息
     */
    private static void checkPreviewData(Map<String, Map<String, Object>> config, List<ExcelRowMappingInformation> previewRowDatas, String formId) {
        // Checks every configured column of every row by field type; bad cells are marked through
        // buildCellErrMsg and the row's error flag is set. Blank cells are never checked, date
        // cells are rewritten in the field's format, and combo and reference cells record the
        // stored values saveData uses.
        for (ExcelRowMappingInformation previewRowData : previewRowDatas) {
            Map<String, CellMappingInformation> cellInfors = previewRowData.getCellInfors();
            boolean isRowError = false;
            for (String billFieldId : config.keySet()) {
                Map<String, Object> fieldMatchConfig = config.get(billFieldId);
                // Every row must have a cell under each configured seq.
                String colSeq = fieldMatchConfig.get("seq").toString();
                CellMappingInformation cellMappingInformation = cellInfors.get(colSeq);

                String cellValue = cellMappingInformation.getCellValue();
                if (StringUtils.isBlank(cellValue)) {
                    continue;
                }

                String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
                if ("text".equalsIgnoreCase(fieldType) || "unknown".equalsIgnoreCase(fieldType)) {
                    //  什么都不用做
                } else if ("date".equalsIgnoreCase(fieldType)) {
                    // The check is on the left of ||, so it runs for every cell even after the row
                    // already failed, letting each bad cell get its own message.
                    isRowError = checkDateFormat(cellInfors, fieldMatchConfig, cellMappingInformation, cellValue) || isRowError;
                } else if ("number".equalsIgnoreCase(fieldType)) {
                    isRowError = checkNumberFormat(cellInfors, cellMappingInformation, cellValue) || isRowError;
                } else if (isRefBill(fieldType)) {
                    // 用户、组织、关联表单
                    isRowError = checkRefBill(formId, cellInfors, billFieldId, fieldMatchConfig, cellMappingInformation, cellValue) || isRowError;
                } else {
                    // dataAutoOptions is unboxed for every type reaching this branch, not only
                    // combo, so the config must carry it as a boolean for each such field.
                    boolean isDataAutoCollect = (boolean)fieldMatchConfig.get("dataAutoOptions");
                    if ("combo".equalsIgnoreCase(fieldType)) {
                        isRowError = checkCombo(formId, cellInfors, billFieldId, fieldMatchConfig, cellMappingInformation, cellValue,
                                isDataAutoCollect) || isRowError;
                    }
                }

            }
            previewRowData.setError(isRowError);
        }
    }

    private static boolean checkCombo(String formId, Map<String, CellMappingInformation> cellInfors, String billFieldId, Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation, String cellValue, boolean isDataAutoCollect) {
        // Splits the cell on the literal separator, or takes it whole when none is set, and maps
        // each caption to its stored value. An unknown caption is an error unless auto options is
        // on, in which case the caption itself is kept as the value. The values, deduplicated and
        // joined with "," in the set's iteration order, become selectValue for saveData.
        boolean isCellError = false;
        String split = "";
        if (fieldMatchConfig.get("split") != null) {
            split = fieldMatchConfig.get("split").toString();
        }

        Map<String, String> selectValues = getSelectValues(formId, billFieldId);

        String[] comboValues = null;
        if(StringUtils.isBlank(split)){
            comboValues = new String[]{cellValue};
        } else{
            comboValues = cellValue.split(Pattern.quote(split));
        }

        Set<String> existSelectVals = new HashSet<>();
        for (String comboValue : comboValues) {
            if (!selectValues.containsKey(comboValue)) {
                if (!isDataAutoCollect) {
                    String cellErrMsg = "选项不存在";
                    buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
                    isCellError = true;
                } else {
                    //没有该选项且配置了自动加入下拉框的，添加到后选项里面
                    existSelectVals.add(comboValue);
                }
            } else {
                existSelectVals.add(selectValues.get(comboValue));
            }
        }
        cellMappingInformation.setSelectValue(String.join(",", existSelectVals));
        cellMappingInformation.setDataAutoOptions(isDataAutoCollect);
        return isCellError;
    }

    /**
     * TODO 可以根据是否是多值单据 更改 QFilter条件，一次请求正查找
     */
    private static boolean checkRefBill(String formId, Map<String, CellMappingInformation> cellInfors, String billFieldId,
                                        Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation, String cellValue) {
        // Loads the referenced bills whose billMatchCond field equals any split value and maps
        // match text to bill id. The first value without a bill marks the cell and stops the loop.
        // refBillId is set only when every value was found and none repeated: "A;B" with split ";"
        // and ids 11 and 12 gives "11,12", while "A;A" sets nothing.
        boolean isCellError = false;
        String billMatchCond = fieldMatchConfig.get("billMatchCond").toString();
        String split = "";
        if (fieldMatchConfig.get("split") != null) {
            split = fieldMatchConfig.get("split").toString();
        }

        String[] values = null;
        if(StringUtils.isBlank(split)){
            values = new String[]{cellValue};
        } else {
            values = cellValue.split(Pattern.quote(split));
        }

        INoCodeRefBillProp property = (INoCodeRefBillProp) EntityMetadataCache.getDataEntityType(formId).getProperty(billFieldId);
        String billEntityNumber = property.getBillEntityNumber();
        // Reads the id and the match field, the two values the text-to-id map below needs.
        Map<Object, DynamicObject> refBillMap = BusinessDataServiceHelper.loadFromCache(billEntityNumber, "id," + billMatchCond, new QFilter[]{new QFilter(billMatchCond, "in", values)});

        Map<String, String> refBillValues = new HashMap<>(refBillMap.size());
        for (Map.Entry<Object, DynamicObject> refBill : refBillMap.entrySet()) {
            // When two bills share the same match text, the later one in the map overwrites the
            // earlier.
            refBillValues.put(refBill.getValue().getString(billMatchCond), refBill.getKey().toString());
        }

        Set<String> refBillIds = new LinkedHashSet<>();
        for (String refBillValue : values) {
            if (!refBillValues.containsKey(refBillValue)) {
                String cellErrMsg = "关联表单不存在";
                buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
                isCellError = true;
                break;
            } else {
                refBillIds.add(refBillValues.get(refBillValue));
            }
        }

        if (refBillIds.size() == values.length) {
            cellMappingInformation.setRefBillId(String.join(",", refBillIds));
        }
        return isCellError;
    }

    /**
     * Accepts anything BigDecimal parses, such as "1e3", "-0.5" or "+7", but not "1,000" or " 5";
     * the cell text itself is left unchanged.
     */
    private static boolean checkNumberFormat(Map<String, CellMappingInformation> cellInfors, CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        try {
            new BigDecimal(cellValue);
        } catch (NumberFormatException e) {
            String cellErrMsg = "数值格式错误";
            buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
            isCellError = true;
        }
        return isCellError;
    }

    private static boolean checkDateFormat(Map<String, CellMappingInformation> cellInfors, Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation, String cellValue) {
        // Parses with DateTimeUtils.loopParse and writes the date back in the field's format, so
        // saveData and the error report see normalized text; any failure, including in the format
        // step, marks the cell.
        boolean isCellError = false;
        try {
            Date date = DateTimeUtils.loopParse(cellValue);
            String formatString = DateTimeUtils.getFormatString((String) fieldMatchConfig.get("formatType"));
            String dateStr = new SimpleDateFormat(formatString).format(date);
            cellMappingInformation.setCellValue(dateStr);
        } catch (Exception e) {
            String cellErrMsg = "日期格式错误";
            buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
            isCellError = true;
        }
        return isCellError;
    }

    /**
     * Requires the row's ROW_TAG cell, added by buildImportPreviewData before checkPreviewData
     * runs; its tag text is overwritten with "错误" so the preview shows the row as failed.
     */
    private static void buildCellErrMsg(Map<String, CellMappingInformation> cellInfors, CellMappingInformation cellMappingInformation, String cellErrMsg) {
        cellMappingInformation.setError(true);
        cellMappingInformation.setErrMessage(cellErrMsg);
        cellInfors.get(ROW_TAG).setCellValue("错误");
    }

    /**
     * Builds one bill per row, loaded for rows carrying a bill id and new otherwise, and saves
     * them all in one "save" call with the import options set below.
     */
    public static OperationResult saveData(Map<String, List<ExcelRowMappingInformation>> importData, String formId, String appId) {
        List<DynamicObject> billObjs = convertDataToDynamicObject(importData, formId);
        OperateOption option = OperateOption.create();

        option.setVariableValue("importtype", "new");
        option.setVariableValue("autogeneratebillno", String.valueOf(true));
        option.setVariableValue("currbizappid", appId);
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("batchImport", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));
        return NoCodeOperationServiceHelper.executeOperate(
                "save",
                formId,
                billObjs.toArray(new DynamicObject[0]),
                option);
    }

    private static List<DynamicObject> convertDataToDynamicObject(Map<String, List<ExcelRowMappingInformation>> importData, String formId) {
        // Maps each row cell to every head cell with the same seq, so a column mapped to several
        // fields sets each of them; cells with no head cell are skipped, and head entries with a
        // blank field id are skipped below.
        List<DynamicObject> billObjs = new LinkedList<>();

        Map<String, CellMappingInformation> fieldMapping = importData.get(EXCEL_HEAD).get(0).getCellInfors();
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
        for (ExcelRowMappingInformation rowData : importData.get(EXCEL_ROW)) {
            String billId = rowData.getBillId();
            DynamicObject dyObj;
            // The bill id set during preview for a matched row loads that bill, so the import
            // overwrites its fields; otherwise a new bill is created.
            if (StringUtils.isNotBlank(billId)) {
                dyObj = BusinessDataServiceHelper.loadSingle(billId, formId);
            } else {
                dyObj = BusinessDataServiceHelper.newDynamicObject(formId);
            }
            for (CellMappingInformation fieldData : rowData.getCellInfors().values()) {
                List<String> sameCellMappingId = new ArrayList<>();
                for (CellMappingInformation cellMappingInformation : fieldMapping.values()) {
                    if (StringUtils.equals(cellMappingInformation.getSeq(), fieldData.getSeq())) {
                        sameCellMappingId.add(cellMappingInformation.getBillFieldId());
                    }
                }
                if (CollectionUtil.isEmpty(sameCellMappingId)) {
                    continue;
                }
                for (String billFieldId : sameCellMappingId) {
                    if (StringUtils.isBlank(billFieldId)) {
                        continue;
                    }
                    IDataEntityProperty prop = properties.get(billFieldId);
                    // The type is taken from the live property, not from the caller's config, so
                    // the branches below follow the form's metadata.
                    String fieldType = getDataType(prop);
                    String fieldValue = fieldData.getCellValue();
                    if (isRefBill(fieldType)) {
                        // 用户、组织、关联表单
                        String refBillId = fieldData.getRefBillId();
                        dyObj.set(billFieldId, refBillId);
                    } else if ("date".equalsIgnoreCase(fieldType)) {
                        try {
                            // Parses the text checkDateFormat normalized; on failure the error is
                            // logged and the field keeps its previous value.
                            Date date = DateTimeUtils.loopParse(fieldValue);
                            dyObj.set(billFieldId, date);
                        } catch (Exception e) {
                            log.error(e);
                        }
                    } else if ("combo".equalsIgnoreCase(fieldType)) {
                        // Writes the stored values checkCombo joined; with auto options the field
                        // id is also added to the set returned by
                        // CustomImportServiceImpl.getAutoAddOptionFields.
                        String selectValue = fieldData.getSelectValue();
                        dyObj.set(billFieldId, selectValue);
                        //判断字段是否是下拉选项配置了自动加选项的字段，如果是多选项的下拉框，选项取决于clo是否自动加选项
                        if (fieldData.isDataAutoOptions()) {
                            Set<String> autoOptionFields = CustomImportServiceImpl.getAutoAddOptionFields();
                            autoOptionFields.add(billFieldId);
                        }
                    } else if("image".equalsIgnoreCase(fieldType)){
                        // Pictures lose their sheet position and get the current time in
                        // milliseconds as upload time, then the whole set is stored in the field
                        // as JSON.
                        Set<PictureInformation> pictureInformations = fieldData.getPictureInformations();
                        // 更新行列字段为null
                        Date nowDate = new Date();
                        for(PictureInformation pictureInformation : pictureInformations){
                            pictureInformation.setCurCol(null);
                            pictureInformation.setCurRow(null);
                            pictureInformation.setUploadTime(String.valueOf(nowDate.getTime()));
                        }
                        String str = SerializationUtils.toJsonString(pictureInformations);
                        dyObj.set(billFieldId, str);
                    } else if ((prop instanceof NoCodeDecimalProp) && StringUtils.isBlank(fieldValue)) {
                        dyObj.set(billFieldId, null);
                    } else {
                        dyObj.set(billFieldId, fieldValue);
                    }
                }

            }

            // Creator and modifier fields still empty after the cell values are filled with the
            // current user id; running after the cells keeps any imported value.
            for (IDataEntityProperty property : properties) {
                if ((property instanceof NoCodeCreatorProp || property instanceof NoCodeModifierProp) && null == dyObj.get(property.getName())) {
                    dyObj.set(property.getName(), RequestContext.get().getCurrUserId());
                }
            }

            billObjs.add(dyObj);
        }
        return billObjs;
    }

    /**
     * Deletes the local temp file whose path was stored under TEMP_LOCAL_DIR + url; the catch only
     * logs, so the three cache removals below run even when deletion fails. The preview key stores
     * row and col one lower: row 3, col 5 removes the key ending "_row_2_col_4".
     */
    public static void clearCache(String formId, String url, String sheetName, int row, int col) {
        try {
            final String tempFilePath = (String) cache.get(TEMP_LOCAL_DIR + url);
            if (StringUtils.isNotBlank(tempFilePath)) {
                final File tempFile = FileUtils.getFile(tempFilePath);
                if (tempFile != null && tempFile.exists()) {
                    Files.delete(tempFile.toPath());
                }
            }
        } catch (IOException e) {
            log.error(e);
        }

        cache.remove(TEMP_LOCAL_DIR + url);

        cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + (row - 1) + "_col_" + (col - 1));
        cache.remove(url + FORM_CONFIG + formId);
    }

    /**
     * 构建Excel
     * @param importData 导入数据
     * @param operationResult 导入错误操作
     * @param sheetName 页签名称
     * @param formId 表单ID
     * @return 错误报表下载Url
     */
    public static String buildErrorReport(Map<String, List<ExcelRowMappingInformation>> importData, OperationResult operationResult, String sheetName, String formId) {
        // Each error carries the index of its bill in the saved array, which equals the row index
        // because convertDataToDynamicObject keeps row order; every info must be an
        // OperateErrorInfo for the cast. Rows without errors are left out, and rows appear in the
        // order of their first error.
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        List<ExcelRowMappingInformation> rowMappingInformations = importData.get(EXCEL_ROW);
        List<ExcelRowMappingInformation> errorRowMappingInformations = new LinkedList<>();
        for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
            int dataEntityIndex = ((OperateErrorInfo) errorInfo).getDataEntityIndex();
            String errMessage = errorInfo.getMessage();
            ExcelRowMappingInformation curErrorRow = rowMappingInformations.get(dataEntityIndex);
            // A bill with several errors is one row that lists all their messages.
            if (errorRowMappingInformations.contains(curErrorRow)) {
                curErrorRow.setRowErrMsg(curErrorRow.getRowErrMsg() + "\n" + errMessage);
                continue;
            }
            curErrorRow.setRowErrMsg(errMessage);
            errorRowMappingInformations.add(curErrorRow);
        }

        // The report reuses the preview head, so its columns match the preview's sheet columns
        // plus the tag.
        return buildExcel(importData.get(EXCEL_HEAD).get(0), errorRowMappingInformations, sheetName, formId);
    }

    /**
     * 将错误信息写入到Excel
     * @param headFieldInformations 表字段数据
     * @param errorRowMappingInformations 错误信息
     * @param sheetName 页签名称
     * @param formId 表单标识
     * @return 错误报表下载Url
     */
    private static String buildExcel(ExcelRowMappingInformation headFieldInformations, List<ExcelRowMappingInformation> errorRowMappingInformations, String sheetName, String formId) {

        // workbook
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        // The workbook keeps 5000 rows in memory and writes older ones to compressed temp files,
        // which flush disposes of.
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet(sheetName);

        ExportSheetStyle styles = new ExportSheetStyle(wb);

        writeHead(wb, sheet, styles, headFieldInformations);

        writeRowData(wb, sheet, styles, headFieldInformations, errorRowMappingInformations);

        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String formName = formConfig.getCaption().getLocaleValue();
        String dateStr = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        // The name joins the form caption, the report label and a 12-digit yyyyMMddHHmm stamp;
        // upload may shorten it to 50 characters.
        String fileName = String.format("【%s】导入错误报告v%s", formName, dateStr);

        return flush(wb, fileName);
    }

    /**
     * 表头
     * @param wb workbook
     * @param sheet 页签
     * @param styles 样式
     * @param headFieldInformations 表头附加信息
     */
    private static void writeHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExcelRowMappingInformation headFieldInformations) {

        // Column 0 is the error description, then one column per head cell whose key is all digits
        // or the ROW_TAG key, in map order. writeRowData walks the same keys in the same order so
        // row cells line up under these titles; copy cells from completeConfig, keyed by column
        // key plus field id, are not all digits and are left out.
        Map<String, CellMappingInformation> cellInfors = headFieldInformations.getCellInfors();

        SXSSFRow headRow = sheet.createRow(0);

        SXSSFCell errCell = headRow.createCell(0);
        errCell.setCellValue("错误描述");

        CellStyle errCellStyle = styles.getTitleStyle();
        errCellStyle.setWrapText(true);
        errCell.setCellStyle(errCellStyle);
        // A designated width of 300 gives a fixed 9600 units for the error column.
        sheet.setColumnWidth(0, calcColumnWidth("", 300));

        int columnIndex = 0;
        for (Map.Entry<String, CellMappingInformation> entry : cellInfors.entrySet()) {
            if (!isNumeric(entry.getKey()) && !entry.getKey().equals(ROW_TAG)) {
                continue;
            }
            columnIndex++;
            String cellValue = entry.getValue().getCellValue();
            SXSSFCell curRowCell = headRow.createCell(columnIndex);
            curRowCell.setCellValue(cellValue);
            CellStyle cellStyle = styles.getTitleStyle();
            cellStyle.setWrapText(true);
            curRowCell.setCellStyle(cellStyle);
            sheet.setColumnWidth(columnIndex, calcColumnWidth(cellValue, 0));
        }

    }

    /**
     * True when every character is a digit by Character.isDigit, which also accepts non-ASCII
     * digits; the empty string gives true.
     */
    private static boolean isNumeric(String str) {

        for (int i = str.length(); --i >= 0; ) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 填充数据
     * @param wb workbook
     * @param sheet sheet
     * @param styles 样式
     * @param errorRowMappingInformations 数据
     */
    private static void writeRowData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExcelRowMappingInformation headFieldInformations, List<ExcelRowMappingInformation> errorRowMappingInformations) {
        // Data rows start at index 1, below the head; a new red, wrapping style and font are
        // created for each row's error cell.
        for (int i = 0; i < errorRowMappingInformations.size(); i++) {
            int rowIndex = i + 1;
            SXSSFRow curRow = sheet.createRow(rowIndex);

            ExcelRowMappingInformation errorRowInformation = errorRowMappingInformations.get(i);

            SXSSFCell errCell = curRow.createCell(0);
            String rowErrMsg = errorRowInformation.getRowErrMsg();
            errCell.setCellValue(rowErrMsg);

            CellStyle errCellStyle = wb.createCellStyle();
            errCellStyle.setWrapText(true);
            Font redFont = wb.createFont();
            redFont.setColor(IndexedColors.RED.getIndex());
            errCellStyle.setFont(redFont);
            errCell.setCellStyle(errCellStyle);
            // The error column is reset to the fixed 9600 units each row, since a positive
            // designated width ignores the text.
            sheet.setColumnWidth(0, calcColumnWidth(rowErrMsg, 300));

            Map<String, CellMappingInformation> cellInfors = errorRowInformation.getCellInfors();
            // The row's cells under the head's columns (the same keys writeHead writes, in its order), whichever
            // column the sheet was read from.
            int columnIndex = 0;
            for (String key : headFieldInformations.getCellInfors().keySet()) {
                if (!isNumeric(key) && !key.equals(ROW_TAG)) {
                    continue;
                }
                columnIndex++;
                // Every error row must have a cell under each head key written, including ROW_TAG.
                String cellValue = cellInfors.get(key).getCellValue();
                SXSSFCell curRowCell = curRow.createCell(columnIndex);
                curRowCell.setCellValue(cellValue);

                CellStyle cellStyle = styles.getTextStyle();
                cellStyle.setWrapText(true);
                cellStyle.setFont(null);
                curRowCell.setCellStyle(cellStyle);

                // Width follows this row's text, so the last row written sets each column's final
                // width.
                sheet.setColumnWidth(columnIndex, calcColumnWidth(cellValue, 0));
            }
        }
    }

    /**
     * Widths are in 1/256 of a character, as POI expects. A positive designated width w gives
     * w*32, so 300 gives 9600. Otherwise (GBK byte length + 8) * 256, where a Chinese character
     * counts two bytes: "错误描述" is 8 bytes, giving 4096. The result is capped at 51200, that is 200
     * characters.
     */
    private static int calcColumnWidth(final String caption, final int designatedColWidth) {
        if (designatedColWidth > 0) {
            return designatedColWidth * 32;
        }
        int colWidth = 0;
        try {
            colWidth = 256 * (caption.getBytes("GBK").length + 8);
        } catch (UnsupportedEncodingException e) {
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        return Math.min(colWidth, 51200);
    }

    /**
     * 返回下载链接
     * @param wb Excel wb
     * @param fileName fileName
     * @return 下载链接
     */
    public static String flush(SXSSFWorkbook wb, String fileName) {
        // Writes the workbook to a temp .xlsx named by a random UUID, reads it back into the temp
        // file cache through upload and returns the URL; an IOException is logged and gives an
        // empty string. The finally block runs after upload has read the stream: dispose drops the
        // workbook's own temp files, then both streams are closed and the temp file deleted.
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;
        try {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            wb.write(fos);
            fis = new FileInputStream(temp);
            return CustomImportHelper.upload(fileName + ".xlsx", fis);
        } catch (IOException e) {
            log.error(e);
            return "";
        } finally {
            // Remove temporary file
            wb.dispose();
            // Close
            if (fos != null) {
                FileSecurityUtil.safeClose(fos);
            }
            if (fis != null) {
                FileSecurityUtil.safeClose(fis);
            }
            if (temp != null) {
                FileSecurityUtil.safeDeleteFile(temp);
            }
        }
    }

    public static String upload(String fileName, InputStream in) {
        // Seconds: 60*60*2 = 7200.
        int timeout = 60 * 60 * 2; // Default 2 hours
        final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Longer names are cut to 50 characters, keeping the extension from the last dot: a
        // 60-character name ending ".xlsx" keeps its first 45 characters plus ".xlsx".
        if (fileName.length() > MAX_FILE_NAME_LENGTH) {
            int trimLength = fileName.length() - MAX_FILE_NAME_LENGTH;
            int suffixIndex = fileName.lastIndexOf('.');
            String suffix = fileName.substring(suffixIndex);
            fileName = fileName.substring(0, fileName.length() - trimLength - suffix.length()) + suffix;
        }
        return tempFileCache.saveAsFullUrl(fileName, in, timeout);
    }

}
