/*
 * Reads and replaces the statistic cards of a list view, each card a loose key-value map. create()
 * returns the default implementation.
 */
package kd.bos.nocode.restapi.service.qing;

import java.util.List;
import java.util.Map;

/**
 * 列表视图的智能统计卡片
 */
public interface StatCardRepository {

    static StatCardRepository create() {
        return new StatCardRepositoryImpl();
    }

    /**
     * 视图的统计卡片，没有时为空列表
     */
    List<Map<String, Object>> getStatCards(long schemaId);

    /**
     * 替换视图的统计卡片
     */
    void update(long schemaId, List<Map<String, Object>> statCards);
}
