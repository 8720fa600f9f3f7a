/*
 * Routes REST requests to system services before normal form handling. sysCustomHandle tries the
 * path-matched query services for query requests, then the path-matched save services for save
 * requests, each in registration order. It finally tries a handler registered for the request's
 * form id. The static block fills these three registries once at class load, and afterwards they
 * are only read.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.common.PermissionQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.UserServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.customimport.CustomImportServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.ListExportServiceImpl;

/**
 * 系统请求分发：按路径匹配的系统服务，以及应用、表单、菜单、角色、模板、筛选配置等系统表单
 */
public final class SysServiceHelpHandle {

    /**
     * 按路径匹配的查询服务，按顺序取第一个匹配的
     */
    private static final List<QueryRestApiService> PATH_QUERY_SERVICES = new ArrayList<>();

    /**
     * 按路径匹配的保存服务，按顺序取第一个匹配的
     */
    private static final List<SaveRestApiService> PATH_SAVE_SERVICES = new ArrayList<>();

    /**
     * 系统表单标识到其服务
     */
    private static final Map<String, Function<RestApiParam<?>, RestApiServiceData<?>>> SYS_FORMS = new HashMap<>();

    private SysServiceHelpHandle() {
    }

    /**
     * 系统服务处理的请求返回 (true, 结果)，其余返回 (false, null)
     */
    @SuppressWarnings("unchecked")
    public static <R> Pair<Boolean, RestApiServiceData<R>> sysCustomHandle(RestApiParam<?> param) {
        // A null URL becomes "" so every match call gets a non-null string.
        String url = param.getRequest().getUrl() == null ? "" : param.getRequest().getUrl();
        if (param instanceof RestApiQueryParam) {
            // The first matching service wins, so registration order decides between services
            // whose paths overlap.
            for (QueryRestApiService service : PATH_QUERY_SERVICES) {
                if (service.match(url)) {
                    // The cast to the caller's R is unchecked; the caller must expect the type the
                    // matched service returns.
                    return new Pair<>(true, (RestApiServiceData<R>) service.execute((RestApiQueryParam) param));
                }
            }
        }
        if (param instanceof RestApiSaveParam) {
            for (SaveRestApiService service : PATH_SAVE_SERVICES) {
                if (service.match(url)) {
                    return new Pair<>(true, (RestApiServiceData<R>) service.execute((RestApiSaveParam) param));
                }
            }
        }
        // Form handlers apply to any request type, but only when no path service matched; an
        // unregistered form id gives (false, null).
        Function<RestApiParam<?>, RestApiServiceData<?>> sysForm = SYS_FORMS.get(param.getFormId());
        if (sysForm != null) {
            return new Pair<>(true, (RestApiServiceData<R>) sysForm.apply(param));
        }
        return new Pair<>(false, null);
    }

    static {
        // /perm/user is the user list: the user service is asked before the permission service
        PATH_QUERY_SERVICES.add(new UserServiceQueryImpl());
        PATH_QUERY_SERVICES.add(new PermissionQueryImpl());
        // Each form handler builds a new service instance per request, while the path services are
        // single instances shared by all requests.
        SYS_FORMS.put("perm_role", p -> new SysRoleServiceImpl().handle(p));
        PATH_QUERY_SERVICES.add(new ListConfigQueryImpl());
        SYS_FORMS.put("bos_nocode_filterconfig", p -> new SysFilterConfigServiceImpl().handle(p));
        // Save services are tried in this order: custom import, then list export.
        PATH_SAVE_SERVICES.add(new CustomImportServiceImpl());
        SYS_FORMS.put("bos_formmeta", p -> new SysFormMetaServiceImpl().handle(p));
        SYS_FORMS.put("bos_devportal_appmenu", p -> new SysMenuServiceImpl().handle(p));
        SYS_FORMS.put("bos_nocode_templateconfig", p -> new SysTemplateServiceImpl().handle(p));
        PATH_SAVE_SERVICES.add(new ListExportServiceImpl());
        SYS_FORMS.put("bos_devportal_bizapp", p -> new SysAppServiceImpl().handle(p));
    }
}
