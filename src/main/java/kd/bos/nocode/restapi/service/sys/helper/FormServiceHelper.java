/*
 * Deletes one form's metadata together with its unit visibility record in one transaction. When an
 * app id is given, it also drops the form's menu entry from that app and saves the app. Rule
 * deletion then runs outside that transaction, and for a sub form the parent's runtime metadata is
 * cleared and rebuilt.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class FormServiceHelper {

    private static final Log log = LogFactory.getLog(FormServiceHelper.class);

    private static final String PROP_ID = "id";
    private static final String MESSAGE = "message";
    private static final String KEY_SUCCESS = "success";

    private FormServiceHelper() {
    }


    public static void deleteForm(String appid, String formId) {
        // 判断要删除的form是不是子表单，因子表单元数据删除后，查不到type类型了，这里提前取好，
        // 供后面查询使用
        DynamicObject pageObject = BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_formmeta", "masterid,type");
        Map<String, Object> delResult;
        // 增加删除单元可见性的逻辑
        QFilter f1 = new QFilter("form", "=", formId);
        QFilter[] filters = {f1};
        // At most one visibility row is read; when none exists, only the metadata is deleted.
        DynamicObject dyc =
                QueryServiceHelper.queryOne("bos_devportal_unitrelform", PROP_ID, filters);

        // The unit visibility delete and the metadata delete share a transaction. Any runtime
        // error marks it for rollback and is thrown on.
        TXHandle handle = TX.required();
        try {
            if (dyc != null) {
                String pkId = dyc.getString(PROP_ID);
                String[] pkIds = {pkId};
                MainEntityType met = EntityMetadataCache.getDataEntityType("bos_devportal_unitrelform");
                DeleteServiceHelper.delete(met, pkIds);
            }
            delResult = MetadataDao.delFormMetadata(formId);
            // A result with no success key throws nothing and skips the menu update. A false value
            // throws with the returned message or a default text, which rolls back the visibility
            // delete.
            if (delResult.get(KEY_SUCCESS) != null) {
                if (!(Boolean) delResult.get(KEY_SUCCESS)) {
                    String returnInfo;
                    if (delResult.get(MESSAGE) != null) {
                        returnInfo = (String) delResult.get(MESSAGE);
                    } else {
                        returnInfo = "元数据有依赖，删除失败";
                    }
                    throw new RestApiException(returnInfo);
                } else {
                    if (StringUtil.isNotEmpty(appid)) {
                        // 删除应用下的form，并同步更新元数据信息
                        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid);
                        // Only the first menu whose form id matches, ignoring case, is removed.
                        // The loop breaks right after the removal and save, so it never iterates
                        // over the changed list. An empty save result counts as success.
                        for (AppMenuElement appMenu : appMetadata.getAppMenus()) {
                            if (formId.equalsIgnoreCase(appMenu.getFormId())) {
                                appMetadata.getAppMenus().remove(appMenu);
                                Map<String, Object> saveResult = AppMetaServiceHelper.save(appMetadata);
                                if (saveResult.size() > 0) {
                                    if (!Boolean.parseBoolean(saveResult.get(KEY_SUCCESS).toString())) {
                                        throw new RestApiException(saveResult.get(MESSAGE).toString());
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            log.error(e);
            handle.markRollback();
            throw e;
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
        // 删除表单相关规则
        try (TXHandle ignore = TX.notSupported()) {
            RuleServiceHelper.delRules(new String[] {formId});
        } catch (Exception e) {
            log.error(e);
        }
        List<String> formIdList = new ArrayList<>();
        // 判断删除的是否是子表单，是：则需要重建分录所在的父单据
        String devType = pageObject.getString("type");
        if ("2".equals(devType)) {
            // formId is reused to hold the parent's masterid, which pageObject captured before the
            // delete.
            formId = pageObject.getString("masterid");
            formIdList.add(formId);
            // 清理缓存内容并重新刷新元数据
            MetadataDao.clearSubRuntimeMeta(formIdList);
            MetadataDao.rebuildRuntimeMetaById(formId);
        }
    }
}
