/*
 * Serves REST queries for user records whose path contains "/user", where the segment after it
 * selects the current user ("me"), one numeric id, or a filtered list when empty. execute gets ORM
 * filters from getFilters and narrows them by the deptId query parameter in recursiveDeptFilter.
 * It then loads bos_user records, paged only when page_no is non-zero, and turns each into a map
 * with avatar, gender label, birthday and departments. "me" requests also get theme, admin flag
 * and URL prefixes; list requests without deptId get the managers of a filtered department. A
 * second count query over the same filters sets the total and the last-page flag.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NoCodeOrgServiceHelper;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.StopWatch;

/**
 * 用户信息查询接口实现
 */
public class UserServiceQueryImpl implements QueryRestApiService {
    /**
     * find() accepts "/user" anywhere, followed either by the end or by a slash and more text:
     * "/api/user/me" and "/x/user" match, but "/users" does not.
     */
    private static final String REGEX = "/user(/.*)?$";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    private static final String BOS_USER = "bos_user";
    private static final String UID = "id";
    private final static Log log = LogFactory.getLog(UserServiceQueryImpl.class);

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    /**
     * Formats birthdays as eight digits, year then month then day, with no separators; a 15 March
     * 1990 birthday becomes "19900315".
     */
    private final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * 性别
     */
    enum Gender {
        /**
         * key is the stored gender code read from the user record; value is the label written into
         * the response.
         */
        Male("1", "男"),
        Female("2", "女"),
        Unknown("0", "保密");

        final String key;
        final String value;

        Gender(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Linear scan over the constants; a null or unrecognised code falls through to Unknown, so
         * the label is never null.
         */
        public static Gender find(String key) {
            for (Gender value : Gender.values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }
            return Unknown;
        }
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        // Fixes the form to bos_user on both the parameter and its request before getFilters reads
        // the request.
        param.setFormId(BOS_USER);
        param.getRequest().setFormId(BOS_USER);
        //筛选条件选择 /user/me  /user/1 /user
        String router = getRouter(param);
        // The same list is passed to getFilters, where it is split on commas and trimmed into the
        // set of fields a client filter may use.
        String selectFields = "id, number, name, gender, birthday, phone, email, ispartjob, dpt, position, isincharge, entryentity";
        QFilter[] filters = getFilters(param, selectFields);
        // Timing starts after filter building; startTime and endTime are handed to ofTrue with the
        // response.
        long startTime = System.currentTimeMillis();
        filters = recursiveDeptFilter(param, filters);
        DynamicObject[] dynamicObjects = new DynamicObject[]{};
        StopWatch stopWatch = new StopWatch(UUID.randomUUID().toString());
        stopWatch.start("invoke BusinessDataServiceHelper.load");
        // page_no 0 loads every match without paging; otherwise page_no is one-based, so page 3 of
        // size 20 is requested as page index 2.
        if (param.getPage_no() == 0) {
            dynamicObjects = BusinessDataServiceHelper.load(BOS_USER, selectFields, filters, param.getOrder_by());
        } else {
            dynamicObjects = BusinessDataServiceHelper.load(BOS_USER, selectFields, filters, param.getOrder_by(), param.getPage_no() - 1, param.getPage_size());
        }
        stopWatch.stop();
        stopWatch.start("invoke for loop UserServiceHelper.getUserAvatarPath");
        List<Map<String, Object>> resultList = new ArrayList<>(dynamicObjects.length);
        // Ids are gathered first so all avatar paths come from one batched call instead of one
        // lookup per user.
        List<Long> userIds = Arrays.stream(dynamicObjects).map(obj -> obj.getLong(UID)).collect(Collectors.toList());
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(userIds, false);
        for (DynamicObject dynamicObject : dynamicObjects) {
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("number", dynamicObject.get("number"));
            ret.put("id", dynamicObject.get(UID));
            ret.put("name", dynamicObject.getString("name"));
            long userId = dynamicObject.getLong(UID);
            String imgURL = userAvatarPathMap.get(userId);
            String avatar;
            // Users with no stored avatar, or an empty one, get the fixed default image path.
            if (StringUtils.isEmpty(imgURL)) {
                avatar = "/images/pc/emotion/default_person_82_82.png";
            } else {
                avatar = getFullImageUrl(imgURL);
            }
            ret.put("avatar", avatar);
            String gender = dynamicObject.getString("gender");
            ret.put("gender", Gender.find(gender).value);
            // Birthday defaults to an empty string and is replaced only when the record holds a
            // date.
            ret.put("birthday", "");
            if (dynamicObject.getDate("birthday") != null) {
                ret.put("birthday", FORMAT.format(dynamicObject.getDate("birthday")));
            }
            ret.put("phone", dynamicObject.get("phone"));
            ret.put("email", dynamicObject.get("email"));

            // Keyed by department number, so departments come out sorted by number and a
            // department listed twice keeps only its last entry's isIncharge value.
            Map<String, Map<String, Object>> orgs = new TreeMap<>();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : entryentity) {
                // Entry rows without a department are skipped.
                Optional<DynamicObject> dptOp = Optional.ofNullable(object.getDynamicObject("dpt"));
                dptOp.ifPresent(dpt -> {
                    HashMap<String, Object> org = new HashMap<>();
                    org.put("orgNum", dpt.get("number"));
                    org.put("orgName", dpt.getString("name"));
                    org.put("isIncharge", object.get("isincharge"));
                    orgs.put(dpt.getString("number"), org);
                });
            }
            ret.put("orgs", orgs.values());
            resultList.add(ret);
            // For "me" the filter holds only the current user's id, so these extra lookups run for
            // at most one row.
            if ("me".equalsIgnoreCase(router)) {
                // 主题信息
                long currUserId = RequestContext.get().getCurrUserId();
                QFilter filter = new QFilter("uid", "=", currUserId);
                // A theme row is looked up by user id; when none exists the themeInfo key is left
                // out, otherwise its config text is parsed into a JSON object.
                DynamicObject theme = BusinessDataServiceHelper.loadSingleFromCache("bos_nocode_theme_config", new QFilter[]{filter});
                if (theme != null) {
                    String config = theme.getString("config");
                    JSONObject jsonObject = JSON.parseObject(config);
                    ret.put("themeInfo", jsonObject);
                }
                //管理员信息
                ret.put("isAdminUser", PermissionServiceHelper.isAdminUser(currUserId));
            }
        }
        stopWatch.stop();
        stopWatch.start("query total count");
        RestApiQueryResult result = new RestApiQueryResult();
        result.setRows(resultList);
        // Extra data depends on the route: "me" gets attachment and image URL prefixes, while
        // other routes get managers only when no deptId query parameter is given.
        if ("me".equalsIgnoreCase(router)) {
            result.getExtra().put("attachmentUrl", UrlService.getAttachmentPrefixUrl());
            result.getExtra().put("imageUrl", UrlService.getImageFullUrl(""));
        } else if (StringUtils.isBlank(param.getRequest().getHttpQueryString().get("deptId"))) {
            result.getExtra().put("managers", getManger(filters));
        }
        // Counts over the same filters as the load, including department narrowing, so the total
        // matches the rows that paging walks through.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), BOS_USER, UID, filters, null)) {
            int totalCount = dataSet.count(UID, true);
            result.setTotalCount(totalCount);
            // Last page when this page is short or the pages so far cover the total: page 3 of
            // size 20 with 55 matches gives 60 >= 55, so true.
            result.setLastPage(result.getRows().size() < param.getPage_size() || param.getPage_no() * param.getPage_size() >= totalCount);
        } catch (Exception e) {
            // If counting fails, the total stays unset and only a short page marks the last page;
            // the error is logged, not thrown.
            result.setLastPage(result.getRows().size() < param.getPage_size());
            log.error("查询总数报错", new RestApiException(e));
        }
        stopWatch.stop();
        log.info("query user info cost: {}", stopWatch.prettyPrint());
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    /**
     * 组织管理员
     */
    private List<Map<String, Object>> getManger(QFilter[] filters) {
        // Uses the first filter on entryentity.dpt.number with a non-null value; the "noOrg" and
        // "externalUserType" values are already replaced by getFilters, so only real department
        // numbers can be found here.
        String orgNumber = Arrays.stream(filters).filter(e -> e.getProperty().equalsIgnoreCase("entryentity.dpt.number") && Objects.nonNull(e.getValue())).map(e -> (String) e.getValue()).findFirst().orElse("");
        if (StringUtils.isEmpty(orgNumber)) {
            return new ArrayList<>(0);
        }
        long orgId = NoCodeOrgServiceHelper.getOrgIdByOrgNumber(orgNumber);
        // -1 from the number lookup means no organisation has that number, giving an empty manager
        // list.
        if (orgId == -1L) {
            return Lists.newArrayList();
        }
        List<Long> managersOfOrg = UserServiceHelper.getManagersOfOrg(orgId);
        List<Map<String, Object>> userInfos = UserServiceHelper.get(managersOfOrg, new String[]{"id", "name", "enable"}, null);
        if (CollectionUtils.isEmpty(userInfos)) {
            return new ArrayList<>(0);
        }
        // Keeps only managers whose enable value is "1" and returns id plus the localized name, or
        // an empty string when the name is null.
        return userInfos.stream().filter(e -> "1".equalsIgnoreCase((String) e.get("enable"))).map(e -> {
            Object id = e.get("id");
            ILocaleString name = (ILocaleString) e.get("name");
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", id);
            map.put("name", Objects.isNull(name) ? "" : name.getLocaleValue());
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * 组织树
     */
    private QFilter[] recursiveDeptFilter(RestApiQueryParam param, QFilter[] filters) {
        // With no deptId the filters come back unchanged as a new array; the root organisation's
        // id also leaves them untouched, so every user stays in scope.
        String deptId = param.getRequest().getHttpQueryString().get("deptId");
        List<QFilter> filterList = Lists.newArrayList(filters);
        if (StringUtils.isNotEmpty(deptId)) {
            if (String.valueOf(OrgUnitServiceHelper.getRootOrgId()).equals(deptId)) {
                return filters;
            }
            // "noOrg" selects users with no department whose user type is in category "1".
            if ("noOrg".equalsIgnoreCase(deptId)) {
                List<Long> userTypeIds = UserUtils.getUserTypeByCategory("1");
                QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(userTypeIds);
                filterList.add(QFilter.isNull("entryentity.dpt").and(userTypesFilter));
            } else if (deptId.startsWith("externalUserType")) {
                // 外部用户的DeptId的格式为：externalUserType{id}
                if ("externalUserType".equals(deptId)) {
                    List<Long> userTypeIds = UserUtils.getUserTypeByCategory("2");
                    filterList.add(UserUtils.getUserTypesLikeFilter(userTypeIds));
                } else {
                    String userTypeId = kd.bos.dataentity.utils.StringUtils.substringAfterLast(deptId, "externalUserType");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(userTypeId)) {
                        List<Long> userTypeIds = new ArrayList<>(1);
                        userTypeIds.add(Long.valueOf(userTypeId));
                        filterList.add(UserUtils.getUserTypesLikeFilter(userTypeIds));
                    } else {
                        filterList.add(UserUtils.getUserTypesLikeFilter(new ArrayList<>()));
                    }
                }
            } else {
                // Any other deptId must parse as a long, else NumberFormatException; it is
                // expanded through org view "01" into its subordinate organisations, and users in
                // any of them match.
                List<Long> orgIds = Lists.newArrayList(Long.parseLong(deptId));
                List<Long> allSubordinateOrgs = OrgViewUtils.getSubOrgIdIncludeGrand("01", orgIds, true, null);
                log.info("获取指定组织下所有的子组织：{}", allSubordinateOrgs);
                // 通过部门ID获取用户
                QFilter filter = new QFilter("entryentity.dpt", "in", allSubordinateOrgs);
                filterList.add(filter);
            }
        }
        return filterList.toArray(new QFilter[0]);
    }

    /**
     * 获取路由
     */
    private <T> String getRouter(RestApiParam<T> param) {
        // Returns the text after the first "/user", minus everything up to and including its first
        // slash: ".../user/me" gives "me", ".../user" gives "" because split drops trailing empty
        // strings, and ".../user/12/x" gives "12/x".
        String url = param.getRequest().getUrl();
        String[] split = url.split("/user");
        if (split.length < 2) {
            return "";
        }
        String ret = split[1];
        if (ret.contains("/")) {
            return ret.substring(ret.indexOf('/') + 1);
        }
        return ret;
    }

    /**
     * 获取过滤条件
     */
    private QFilter[] getFilters(RestApiQueryParam param, String selectFields) {
        // Routes map to filters: "me" ignores client filters and matches the caller's id, an empty
        // route builds filters from the request, a numeric route matches that id, and anything
        // else throws RestApiException.
        Long uid = RequestContext.get().getCurrUserId();
        String router = getRouter(param);
        if ("me".equalsIgnoreCase(router)) {
            return new QFilter[]{new QFilter("id", "=", uid)};
        }
        if (StringUtils.isEmpty(router)) {
            Set<String> selectFieldSet = Arrays.stream(selectFields.split(","))
                    .map(String::trim).collect(Collectors.toSet());
            // Client filters are limited to the select-field set; null entries are dropped below
            // before department filters are rewritten.
            Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param, selectFieldSet);
            QFilter[] filters = qFilterPair.getValue();
            return Arrays.stream(filters).filter(Objects::nonNull).map(e -> {
                if (!e.getProperty().equalsIgnoreCase("entryentity.dpt.number")) {
                    return e;
                }

                // Department-number filters carry pseudo values that are rewritten into user-type
                // filters. A bare "externalUserType" gives the category "2" types, as the deptId
                // parameter does.
                String orgId = (String) e.getValue();
                if ("noOrg".equalsIgnoreCase(orgId)) {
                    List<Long> userTypeIds = UserUtils.getUserTypeByCategory("1");
                    QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(userTypeIds);
                    return QFilter.isNull("entryentity.dpt").and(userTypesFilter);
                }
                // 外部用户的DeptId的格式为：externalUserType{id}
                if (orgId.startsWith("externalUserType")) {
                    if ("externalUserType".equals(orgId)) {
                        return UserUtils.getUserTypesLikeFilter(UserUtils.getUserTypeByCategory("2"));
                    }
                    String userTypeId = kd.bos.dataentity.utils.StringUtils.substringAfterLast(orgId, "externalUserType");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(userTypeId)) {
                        List<Long> userTypeIds = new ArrayList<>(1);
                        userTypeIds.add(Long.valueOf(userTypeId));
                        return UserUtils.getUserTypesLikeFilter(userTypeIds);
                    }
                    return UserUtils.getUserTypesLikeFilter(new ArrayList<>());
                }
                // Ordinary department numbers pass through unchanged and can later drive the
                // manager lookup in execute.
                return e;
            }).toArray(QFilter[]::new);
        }
        if (router.matches("\\d+")) {
            return new QFilter[]{new QFilter("id", "=", Long.parseLong(router))};
        }
        throw new RestApiException("unknown request");
    }

    /**
     * Paths starting with "http" in any case are returned unchanged, as are the five listed
     * built-in administrator icons; every other path is converted by
     * UrlService.getCheckAuthImageUrl.
     */
    String getFullImageUrl(String avatarPath) {
        if (!avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")) {
            if (!"/icons/pc/other/superAdministrators_38_38.png".equals(avatarPath) && !"/private/universe_ad.png".equals(avatarPath) && !"/private/super_ad.png".equals(avatarPath) && !"/private/audit_ad.png".equals(avatarPath) && !"/private/safe_ad.png".equals(avatarPath)) {
                avatarPath = UrlService.getCheckAuthImageUrl(avatarPath);
            }
        }
        return avatarPath;
    }
}
