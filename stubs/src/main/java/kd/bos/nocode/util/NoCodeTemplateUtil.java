// Stand-in for the platform's kd.bos.nocode.util.NoCodeTemplateUtil: templates of apps and forms.
package kd.bos.nocode.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public final class NoCodeTemplateUtil {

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
        for (DynamicObject row : Store.select("bos_nocode_templateconfig",
            new QFilter[] {new QFilter("type", "=", "1")}, null)) {
            ids.add(row.getString("appid"));
        }
        return ids;
    }
}
