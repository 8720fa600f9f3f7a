// Stand-in for the platform's kd.bos.nocode.util.NoCodeTemplateUtil: templates of apps and forms.
package kd.bos.nocode.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.RuleServiceHelper;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class NoCodeTemplateUtil {

    private static final String TEMPLATE = "bos_nocode_templateconfig";

    private NoCodeTemplateUtil() {
    }

    /** Refuses a change in a template app. */
    public static void templateCheck(RestApiParam<?> param) {
        if (queryTemplateAppIds().contains(param.getAppNumber())) {
            throw new KDBizException("模板应用不允许修改数据");
        }
    }

    /** The apps that are app templates. */
    public static Set<String> queryTemplateAppIds() {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : Store.select(TEMPLATE,
            new QFilter[] {new QFilter("type", "=", "1")}, null)) {
            ids.add(row.getString("appid"));
        }
        return ids;
    }

    /**
     * Saves a template (a new one without "id"): name, desc, image, icon, type ("0" form, "1" app), formid or appid,
     * domains, trades, org, tag, and the users and orgs it is offered to. A new form template keeps a copy of the
     * form (with its rules), so the template lives on when the form changes or goes.
     */
    public static void saveTemplate(Map<String, Object> data) {
        String name = data.get("name") == null ? "" : data.get("name").toString().trim();
        String type = String.valueOf(data.get("type"));
        if (name.isEmpty()) {
            throw new KDBizException("模板名称不能为空");
        }
        if ("0".equals(type) ? Store.find("bos_formmeta", data.get("formid")) == null
            : !"1".equals(type) || Store.find("bos_devportal_bizapp", data.get("appid")) == null) {
            throw new KDBizException("模板类型或模板的表单、应用有误");
        }
        DynamicObject stored = data.get("id") == null ? null : Store.find(TEMPLATE, data.get("id"));
        DynamicObject template = stored == null ? new DynamicObject(Store.type(TEMPLATE)) : Store.copy(stored);
        for (String field : new String[] {"name", "desc", "image", "icon", "type", "appid", "formid", "domains", "trades", "org", "tag"}) {
            if (data.containsKey(field)) {
                template.set(field, data.get(field));
            }
        }
        if (stored == null && "0".equals(type)) {
            template.set("formid", copyForm(String.valueOf(data.get("formid")), name));
        }
        Store.save(template);
        bind(template.getPkValue(), "bos_nocode_tpl_user", "userid", data.get("users"));
        bind(template.getPkValue(), "bos_nocode_tpl_org", "orgid", data.get("orgs"));
    }

    private static String copyForm(String formId, String name) {
        DynamicObject form = Store.find("bos_formmeta", formId);
        Map<String, Object> params = new HashMap<>();
        params.put("isCopy", true);
        params.put("srcFormId", formId);
        params.put("id", FormMetaUtil.genIdUrlFriendly());
        params.put("name", name);
        params.put("bizappid", form.getString("bizappid"));
        params.put("modelType", form.getString("modeltype"));
        NoCodeDesignerData designer = new NoCodeDesignerData();
        designer.save(designer.createBlankModel(params));
        DynamicObject copy = Store.find("bos_formmeta", params.get("id"));
        copy.set("istemplate", true);
        Store.save(copy);
        RuleServiceHelper.cloneRules(Collections.singletonMap(formId, copy.getString("id")));
        return copy.getString("id");
    }

    private static void bind(Object templateId, String entity, String field, Object ids) {
        if (ids == null) {
            return;
        }
        for (DynamicObject row : Store.select(entity, new QFilter[] {new QFilter("templateid", "=", templateId)}, null)) {
            Store.delete(entity, row.getPkValue());
        }
        for (Object id : (Collection<?>) ids) {
            DynamicObject row = new DynamicObject(Store.type(entity));
            row.set("templateid", templateId);
            row.set(field, id);
            Store.save(row);
        }
    }

    /** Saves an app template (type "1") of the app in "appid". */
    public static void saveAppTemplate(Map<String, Object> data) {
        data.put("type", "1");
        saveTemplate(data);
    }

    /** Counts one more use of a template (its frequency). */
    public static void addUseTimes(String templateId) {
        DynamicObject template = Store.find(TEMPLATE, templateId);
        if (template != null) {
            DynamicObject used = Store.copy(template);
            used.set("frequency", template.getInt("frequency") + 1);
            Store.save(used);
        }
    }
}
