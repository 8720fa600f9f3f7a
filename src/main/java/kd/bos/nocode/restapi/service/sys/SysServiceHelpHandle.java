package kd.bos.nocode.restapi.service.sys;

import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.util.Pair;

/**
 * 系统表单请求分发：应用、表单、菜单、角色、模板、筛选配置以及按路径匹配的系统服务
 */
public final class SysServiceHelpHandle {

    private SysServiceHelpHandle() {
    }

    /**
     * 系统服务处理的请求返回 (true, 结果)，其余返回 (false, null)
     */
    public static <R> Pair<Boolean, RestApiServiceData<R>> sysCustomHandle(RestApiParam<?> param) {
        return new Pair<>(false, null);
    }
}
