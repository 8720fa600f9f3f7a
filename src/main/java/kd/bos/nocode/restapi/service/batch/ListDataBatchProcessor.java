/*
 * Contract for running one batch operation over list records identified by id within an app and
 * entity, returning overall success and per-record errors.
 */
package kd.bos.nocode.restapi.service.batch;

import java.util.List;

import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;

/**
 * 列表数据批量处理
 */
public interface ListDataBatchProcessor {

    BatchProcessResult process(String appId, String entityNumber, List<Object> idList);
}
