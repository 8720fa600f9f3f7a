/*
 * Persists a list view's statistic cards as one JSON string field on the list schema record, which
 * is loaded by id for both reading and writing.
 */
package kd.bos.nocode.restapi.service.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 统计卡片存于列表视图 bos_nocode_list_schema 的 statCards（JSON）
 */
class StatCardRepositoryImpl implements StatCardRepository {

    private static final String LIST_SCHEMA = "bos_nocode_list_schema";

    private static final String STAT_CARDS = "statCards";

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<Map<String, Object>> getStatCards(long schemaId) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, LIST_SCHEMA);
        // A missing schema record or a blank field yields a new empty list rather than null.
        String cards = schema == null ? null : schema.getString(STAT_CARDS);
        if (StringUtils.isBlank(cards)) {
            return new ArrayList<>();
        }
        // Each JSON element is parsed as a raw Map, so the cast to List<Map<String, Object>> is
        // unchecked.
        return (List) SerializationUtils.fromJsonStringToList(cards, Map.class);
    }

    @Override
    public void update(long schemaId, List<Map<String, Object>> statCards) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, LIST_SCHEMA);
        // An unknown schema id is ignored without error, and a null list is stored as an empty
        // JSON array.
        if (schema != null) {
            schema.set(STAT_CARDS, SerializationUtils.toJsonString(statCards == null ? new ArrayList<>() : statCards));
            SaveServiceHelper.update(schema);
        }
    }
}
