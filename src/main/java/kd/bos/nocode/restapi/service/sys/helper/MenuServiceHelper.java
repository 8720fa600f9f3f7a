/*
 * Looks up menu entries in cached app metadata, either by app id to return the whole entry or by
 * app number to return its image parameter. Both lookups stop at the first menu whose form id
 * equals the given one.
 */
package kd.bos.nocode.restapi.service.sys.helper;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;

/**
 * 查询应用下菜单相关信息
 *
 */
public class MenuServiceHelper {

    private static final Log log = LogFactory.getLog(MenuServiceHelper.class);

    /**
     * 根据应用ID和表单ID获取菜单信息
     *
     * @param appId  应用ID
     * @param formId 表单ID
     * @return 返回菜单信息
     */
    public static Optional<AppMenuInfo> getMenuInfo(String appId, String formId) {
        List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppId(appId);
        for (AppMenuInfo appMenu : appMenus) {
            // Objects.equals lets a null formId match a menu whose form id is also null.
            if (Objects.equals(appMenu.getFormId(), formId)) {
                return Optional.of(appMenu);
            }
        }

        return Optional.empty();
    }

    /**
     * 根据应用Number和表单ID获取参数图片信息
     *
     * @param appId  应用Number
     * @param formId 表单ID
     * @return 返回参数图片信息
     */
    public static Optional<String> getMenuImage(String appId, String formId) {
        try {
            Instant startTime = Instant.now();
            List<AppMenuInfo> appMenus = AppMetadataCache.getAppMenusInfoByAppNum(appId);
            Instant endTime = Instant.now();
            log.debug("AppMetadataCache.getAppMenusInfoByAppNum cost: {} ms", Duration.between(startTime, endTime).toMillis());

            for (AppMenuInfo appMenu : appMenus) {
                if (Objects.equals(appMenu.getFormId(), formId)) {
                    String params = appMenu.getParams();
                    Map<String, Object> paramMap = SerializationUtils.fromJsonString(params, Map.class);
                    Object image = paramMap.get("image");
                    // A matching menu with no image gives an empty string. Optional.empty is
                    // different: it means no menu matched, or a failure occurred, such as params
                    // that cannot be parsed or an image that is not a string.
                    return Objects.isNull(image) ? Optional.of("") : Optional.of((String)image);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return Optional.empty();
    }
}
