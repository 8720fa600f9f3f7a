package kd.bos.nocode.restapi.service.sys.service;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.sys.service.impl.ListSchemaServiceImpl;

import org.jetbrains.annotations.NotNull;

public interface ListSchemaService {

    static ListSchemaService create() {
        return new ListSchemaServiceImpl();
    }

    /**
     * 获取列表视图
     *
     * @param userId 用户主键
     * @param formId 表单主键
     * @return 视图列表
     */
    List<Map<String, Object>> get(long userId, String formId);

    /**
     * 获取视图详情
     *
     * @param schemaId 视图主键
     * @return 视图详情
     */
    Optional<DynamicObject> getSchemaDetails(long schemaId);

    /**
     * 获取激活视图
     *
     * @param userId 用户主键
     * @param formId 表单主键
     * @return 激活视图
     */
    @NotNull
    Map<String, Object> getActiveSchema(long userId, String formId);

    /**
     * 获取激活视图主键
     *
     * @param userId 用户主键
     * @param formId 表单主键
     * @return 激活视图的主键
     */
    long getActiveSchemaId(long userId, String formId);

    /**
     * 是否存在视图
     *
     * @param userId 用户主键
     * @param formId 表单主键
     * @return 是否存在
     */
    boolean exist(long userId, String formId);
    /**
     * 视图总数
     * @param userId 用户主键
     * @param formId 表单主键
     * @return 总数大小
     */
    int count(long userId, String formId);
    /**
     * 添加视图
     *
     * @param dataItem 表单主键和视图的名称
     * @return 新的视图的dynamic object
     */
    DynamicObject add(Map<String, Object> dataItem);

    /**
     * 更新视图
     *
     * @param dataItem 视图值
     * @return 视图的dynamic object
     */
    DynamicObject update(Map<String, Object> dataItem);

    /**
     * 复制视图
     *
     * @param dataItem 被复制视图的主键和视图的名称
     * @return 新的视图的dynamic object
     */
    DynamicObject copy(Map<String, Object> dataItem);

    /**
     * 激活视图
     *
     * @param userId   用户主键
     * @param formId   表单主键
     * @param schemaId 视图主键
     */
    void activate(long userId, String formId, long schemaId);

    /**
     * 删除视图
     *
     * @param schemaId 视图主键
     */
    void delete(long schemaId);

    /**
     * 获取过滤器
     *
     * @param schemaId 视图主键
     * @return 筛选项
     */
    List<Map<String, Object>> getFilterRows(long schemaId);

    /**
     * 获取所有列
     *
     * @param schemaId 视图主键
     * @return 所有列
     */
    List<Map<String, Object>> getListItems(long schemaId);
}
