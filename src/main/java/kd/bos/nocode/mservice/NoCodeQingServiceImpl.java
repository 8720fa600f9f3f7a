/*
 * Supports Qing analysis of no-code forms. It turns saved filter rows into one QFilter, lists the
 * field keys to leave out according to the form's system settings, and maps field properties to
 * analysis data types. The three methods work independently and share only the logger.
 */
package kd.bos.nocode.mservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.constant.QingTargetType;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.orm.query.QFilter;

public class NoCodeQingServiceImpl implements NoCodeQingService {

    private static final Log log = LogFactory.getLog(NoCodeQingServiceImpl.class);

    /**
     * Parses the JSON filter rows, builds a filter string for the form and converts it to
     * QFilters. The QFilters are then joined with AND, so three filters give f1.and(f2).and(f3).
     * An empty array gives null.
     */
    @Override
    public QFilter getQFilter(String formId, String configuredFilterRowsStr) {
        log.info("轻分析获取QFilter，entityNumber={},configuredFilterRowsStr={}",formId,configuredFilterRowsStr);
        List<Map<String, Object>> configuredFilterRows = SerializationUtils.fromJsonStringToList(configuredFilterRowsStr, Map.class);
        String filterStr = ListFilterConfigUtils.buildFilter(configuredFilterRows, formId);
        QFilter[] qFilters = FilterUtil.getQFilters(formId, filterStr);
        Optional<QFilter> resultFilter = Arrays.stream(qFilters)
                .reduce((e1, e2) -> e1.and(e2));
        return resultFilter.orElse(null);
    }

    @Override
    public Set<String> getIgnoreFields(String formId) {
        Set<String> ignoredFieldKeys = new HashSet<>(16);
        // The cast below requires the form's root to be a NoCodeBillFormAp.
        FormMetadata formMeta = (FormMetadata)MetadataDao.readMeta(formId,MetaCategory.Form);
        FormAp rootAp = formMeta.getRootAp();
        String sysSettingStr = ((NoCodeBillFormAp)rootAp).getSysSetting();
        Map<String,Boolean> sysSettingMap = SerializationUtils.fromJsonString(sysSettingStr, Map.class);
        // Both settings are unboxed directly, so a key missing from the settings JSON throws a
        // NullPointerException.
        boolean isShowCreator = sysSettingMap.get("System_CategoryRecordInfo");
        boolean isShowBillNo = sysSettingMap.get("System_CategoryBillNo");
        // When record info is hidden, the creator, creation date, modifier and modification date fields are ignored.
        if(!isShowCreator){
            ignoredFieldKeys.add("nocodecreatorfield");
            ignoredFieldKeys.add("nocodecreatedatefield");
            ignoredFieldKeys.add("nocodemodifierfield");
            ignoredFieldKeys.add("nocodemodifydatefield");
        }
        // When the bill number is hidden, its field is ignored as well.
        if (!isShowBillNo){
            ignoredFieldKeys.add("nocodebillnofield");
        }
        // The lock status field is ignored whatever the settings are.
        ignoredFieldKeys.add("lockstatus");
        return ignoredFieldKeys;
    }

    @Override
    public String getFormattedType(IDataEntityProperty fieldProp) {
        // Reference, text and combo fields map to STRING, decimals to NUMBER, and date-times to
        // DATETIME. Any other property also falls back to STRING.
        if(fieldProp instanceof INoCodeRefBillProp || fieldProp instanceof TextProp || fieldProp instanceof ComboProp){
            return QingTargetType.STRING.toString();
        } else if(fieldProp instanceof DecimalProp){
            return QingTargetType.NUMBER.toString();
        } else if(fieldProp instanceof DateTimeProp){
            return QingTargetType.DATETIME.toString();
        }
        return QingTargetType.STRING.toString();
    }
}
