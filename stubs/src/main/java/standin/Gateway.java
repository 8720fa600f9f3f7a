// The example gateway: plays the platform's REST gateway and service registry for the module, nothing more.
package standin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.restapi.api.BatchRestApiService;
import kd.bos.nocode.restapi.api.DeleteRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiBatchParam;
import kd.bos.nocode.restapi.api.params.RestApiDeleteParam;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.SysServiceHelpHandle;

/**
 * Usage: Gateway seed.json requests.json. Loads the seed into the stand-in and prints one JSON response per request.
 * A seed: {"user": default user id, "forms": [designer metadata], "data": {entity: [rows]}}.
 */
public final class Gateway {

    private long defaultUser;

    public static void main(String[] args) throws IOException {
        Gateway gateway = new Gateway();
        gateway.seed(read(args[0]));
        @SuppressWarnings("unchecked")
        List<Object> requests = (List<Object>) JSON.parse(new String(Files.readAllBytes(Paths.get(args[1])),
            StandardCharsets.UTF_8), Feature.OrderedField);
        for (Object request : requests) {
            System.out.println(toJson(gateway.handle(asMap(request))));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String path) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8),
            LinkedHashMap.class, Feature.OrderedField);
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteMapNullValue,
            SerializerFeature.WriteNonStringKeyAsString);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** Loads a tenant: its forms first (saved as the designer saves them), then its rows entity by entity. */
    @SuppressWarnings("unchecked")
    public void seed(Map<String, Object> seed) {
        Store.reset();
        defaultUser = seed.get("user") == null ? 0L : ((Number) seed.get("user")).longValue();
        as(defaultUser);
        for (Object form : (List<Object>) seed.getOrDefault("forms", Collections.emptyList())) {
            // a no-code form, saved as the designer saves one
            asMap(asMap(form).get("formmeta")).putIfAbsent("ModelType", "NoCodeModel");
            Map<String, Object> saved = new NoCodeDesignerData().save(asMap(form));
            if (!Boolean.TRUE.equals(saved.get("success"))) {
                throw new IllegalArgumentException(toJson(saved.get("errors")));
            }
        }
        Map<String, Object> data = (Map<String, Object>) seed.getOrDefault("data", Collections.emptyMap());
        data.forEach((entity, rows) -> {
            for (Object row : (List<Object>) rows) {
                Store.save(toObject(Store.type(entity), asMap(row)));
            }
        });
    }

    private static void as(long user) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(user);
        RequestContext.set(context);
    }

    /** A row from its JSON form: entry rows as lists of maps, references and multi-references as keys. */
    @SuppressWarnings("unchecked")
    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> values) {
        DynamicObject object = new DynamicObject(type);
        values.forEach((key, value) -> set(object, key, value));
        return object;
    }

    @SuppressWarnings("unchecked")
    private static void set(DynamicObject object, String key, Object value) {
        DynamicProperty property = object.getDataEntityType().getProperty(key);
        if (property instanceof EntryProp && value instanceof List) {
            DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, object);
            for (Object row : (List<Object>) value) {
                rows.add(toObject(rowType, asMap(row)));
            }
            object.set(key, rows);
        } else {
            object.set(key, value);
        }
    }

    /** Runs one request as the platform would and gives its response. */
    public Object handle(Map<String, Object> request) {
        as(request.get("user") == null ? defaultUser : ((Number) request.get("user")).longValue());
        try {
            if (request.containsKey("service")) {
                return call(request);
            }
            if (request.containsKey("wait")) {
                // lets the module's background tasks (an export) run on before the next request
                Thread.sleep(((Number) request.get("wait")).longValue());
                return Collections.singletonMap("success", true);
            }
            if (request.containsKey("upload")) {
                return upload(String.valueOf(request.get("upload")), request.get("rows"));
            }
            return rest(request);
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("success", false);
            error.put("message", cause.getMessage());
            error.put("error", cause.getClass().getSimpleName());
            return error;
        }
    }

    @SuppressWarnings("unchecked")
    private Object rest(Map<String, Object> request) {
        String method = String.valueOf(request.get("method")).toUpperCase();
        Map<String, Object> query = (Map<String, Object>) request.getOrDefault("query", Collections.emptyMap());
        Object body = request.get("body");
        RestApiParam<?> param;
        switch (method) {
            case "GET":
                param = queryParam(query);
                break;
            case "DELETE":
                param = new RestApiDeleteParam();
                break;
            case "BATCH":
                param = JSON.parseObject(JSON.toJSONString(body), RestApiBatchParam.class);
                break;
            case "POST":
                RestApiSaveParam save = new RestApiSaveParam();
                save.setDataList(body instanceof List ? (List<Map<String, Object>>) body
                    : body instanceof Map && asMap(body).get("data") instanceof List ? (List<Map<String, Object>>) asMap(body).get("data")
                    : body == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(asMap(body))));
                param = save;
                break;
            default:
                throw new IllegalArgumentException("unknown method: " + method);
        }
        param.setFormId((String) request.get("form"));
        param.setAppNumber((String) request.get("app"));
        RestApiRequest httpRequest = param.getRequest();
        httpRequest.setUrl((String) request.getOrDefault("url", "/" + request.get("form")));
        httpRequest.setFormId(param.getFormId());
        query.forEach((key, value) -> httpRequest.getHttpQueryString().put(key, String.valueOf(value)));
        httpRequest.setData(body == null && "GET".equals(method) ? new LinkedHashMap<>() : body);
        RestApiServiceData<?> result;
        if (param instanceof RestApiQueryParam) {
            result = Services.get(QueryRestApiService.class).execute((RestApiQueryParam) param);
        } else if (param instanceof RestApiDeleteParam) {
            result = Services.get(DeleteRestApiService.class).execute((RestApiDeleteParam) param);
        } else if (param instanceof RestApiBatchParam) {
            result = Services.get(BatchRestApiService.class).execute((RestApiBatchParam) param);
        } else {
            Pair<Boolean, RestApiServiceData<Object>> sys = SysServiceHelpHandle.sysCustomHandle(param);
            result = Boolean.TRUE.equals(sys.getKey()) ? sys.getValue() : save((RestApiSaveParam) param);
        }
        return response(result);
    }

    private static RestApiQueryParam queryParam(Map<String, Object> query) {
        RestApiQueryParam param = new RestApiQueryParam();
        if (query.get("select") != null) {
            param.setSelect(new LinkedHashSet<>(Values.splitKeys(String.valueOf(query.get("select")))));
        }
        param.setOrder_by((String) query.get("order_by"));
        if (query.get("page_no") != null) {
            param.setPage_no(Integer.parseInt(String.valueOf(query.get("page_no"))));
        }
        if (query.get("page_size") != null) {
            param.setPage_size(Integer.parseInt(String.valueOf(query.get("page_size"))));
        }
        if (query.get("selectedIds") != null) {
            param.setSelectedIds(new ArrayList<>(Values.splitKeys(String.valueOf(query.get("selectedIds")))));
        }
        param.setDyObjResult(Boolean.parseBoolean(String.valueOf(query.get("isDyObjResult"))));
        param.setShareId((String) query.get("shareId"));
        return param;
    }

    /** The platform's own save of rows into an ordinary form. */
    private static RestApiServiceData<RestApiSaveResult> save(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        DynamicObjectType type = Store.type(param.getFormId());
        List<RestApiSaveItemData> items = new ArrayList<>();
        for (Map<String, Object> row : param.getDataList()) {
            DynamicObject stored = row.get("id") == null ? null : Store.find(param.getFormId(), row.get("id"));
            DynamicObject object = stored == null ? new DynamicObject(type) : Store.copy(stored);
            row.forEach((key, value) -> set(object, key, value));
            Store.save(object);
            RestApiSaveItemData item = new RestApiSaveItemData();
            item.setId(String.valueOf(object.getPkValue()));
            item.setBillStatus(true);
            items.add(item);
        }
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(RestApiSaveResult.of(items));
        return RestApiServiceData.ofTrue(response, System.currentTimeMillis() - start);
    }

    private static Map<String, Object> response(RestApiServiceData<?> result) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (result == null) {
            out.put("success", true);
            return out;
        }
        out.put("success", result.isSuccess());
        out.put("statusCode", result.getStatusCode());
        out.put("message", result.getMessage() != null ? result.getMessage()
            : result.getException() == null ? null : result.getException().getMessage());
        out.put("data", result.getResponse() == null ? null : result.getResponse().getData());
        return out;
    }

    /** A service call: the service found as the platform finds it, the method by name and argument count. */
    @SuppressWarnings("unchecked")
    private Object call(Map<String, Object> request) throws ReflectiveOperationException {
        Class<?> type = Services.find(String.valueOf(request.get("service")));
        if (type == null) {
            throw new IllegalArgumentException("unknown service: " + request.get("service"));
        }
        Object service = Services.get(type);
        List<Object> args = (List<Object>) request.getOrDefault("args", Collections.emptyList());
        for (Method method : type.getMethods()) {
            if (method.getName().equals(request.get("method")) && method.getParameterCount() == args.size()) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i) == null ? null : JSON.parseObject(JSON.toJSONString(args.get(i)), types[i]);
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("success", true);
                out.put("data", method.invoke(service, values));
                return out;
            }
        }
        throw new IllegalArgumentException("unknown method: " + request.get("method"));
    }

    static {
        // A DynamicObject a service call returns is written as its stored values, as the platform's call serialises it.
        com.alibaba.fastjson.serializer.SerializeConfig.getGlobalInstance().put(DynamicObject.class,
            (serializer, object, name, type, features) -> serializer.write(((DynamicObject) object).getValues()));
    }

    /**
     * The platform's upload: the file goes into the temp-file cache for two hours; gives its fileUrl. Rows, when
     * given, are first written to the file as the only sheet of an .xlsx, as a person would type them (numbers as
     * numbers, yyyy-MM-dd text as dates, the rest as text).
     */
    private static Map<String, Object> upload(String file, Object rows) throws IOException {
        if (rows instanceof List) {
            writeSheet(file, (List<?>) rows);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        try (java.io.InputStream in = Files.newInputStream(Paths.get(file))) {
            out.put("fileUrl", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(Paths.get(file).getFileName().toString(), in, 7200));
        }
        out.put("folder", FileStore.root().toString());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void writeSheet(String file, List<?> rows) throws IOException {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("Sheet1");
            org.apache.poi.ss.usermodel.CellStyle date = book.createCellStyle();
            date.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
            for (int r = 0; r < rows.size(); r++) {
                List<Object> values = (List<Object>) rows.get(r);
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                for (int c = 0; c < values.size(); c++) {
                    Object value = values.get(c);
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null && isDate(value.toString())) {
                        row.createCell(c).setCellValue(kd.bos.nocode.ext.util.DateTimeUtils.loopParse(value.toString()));
                        row.getCell(c).setCellStyle(date);
                    } else if (value != null) {
                        row.createCell(c).setCellValue(value.toString());
                    }
                }
            }
            java.nio.file.Path path = Paths.get(file).toAbsolutePath();
            Files.createDirectories(path.getParent());
            try (java.io.OutputStream out = Files.newOutputStream(path)) {
                book.write(out);
            }
        }
    }

    private static boolean isDate(String text) {
        try {
            return text.matches("\\d{4}-\\d{2}-\\d{2}") && kd.bos.nocode.ext.util.DateTimeUtils.loopParse(text) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
