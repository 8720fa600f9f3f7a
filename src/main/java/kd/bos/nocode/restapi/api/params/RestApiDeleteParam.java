package kd.bos.nocode.restapi.api.params;

/**
 * 删除参数
 */
public class RestApiDeleteParam extends RestApiParam<Object> {
}
