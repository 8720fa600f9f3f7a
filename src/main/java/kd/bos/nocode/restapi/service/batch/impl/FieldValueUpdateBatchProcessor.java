/*
 * Edits the chosen fields on a batch of records and saves them all in one save operation. init
 * loads only the edited fields, id, lock status and, where the entity has it, the bill-number
 * field, then indexes the loaded objects by primary key. validate rejects unsupported field types
 * or modes outright and collects per-record errors for empty required fields, ids that did not
 * load and workflow-locked records. doProcess applies each field through an updater chosen by
 * property type, saves, and maps the save result to per-record errors.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;
import kd.bos.nocode.restapi.service.batch.helper.FieldValueHelper;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.batch.pojo.FieldUpdateModeEnum;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FieldValueUpdateBatchProcessor extends AbstractListDataBatchProcessor {
	private static final String ID = "id";
	private final List<PendingField> fields;
	/**
	 * Filled by init. Because validate fails the batch when any id is missing, doProcess only
	 * saves after every requested id has loaded.
	 */
	private DynamicObject[] dynObjs;
	/**
	 * Keyed by each loaded object's primary key value and used to find missing and locked ids and
	 * to address required-field errors.
	 */
	private Map<Object, DynamicObject> id2DynObj;

	public FieldValueUpdateBatchProcessor(List<PendingField> fields) {
		this.fields = fields;
	}

	@Override
	protected void init(String appId, String entityNumber, List<Object> idList) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		String selectProperties = getSelectProperties(dataEntityType, fields);
		// Ids that match no record are simply absent from the loaded result, and checkIdList
		// reports them later.
		QFilter idListFilter = new QFilter(dataEntityType.getPrimaryKey().getName(), "in", idList);
		dynObjs = BusinessDataServiceHelper.load(entityNumber, selectProperties, idListFilter.toArray());
		id2DynObj = Arrays.stream(dynObjs).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
	}

	@Override
	protected List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList) {
		List<ErrorInfo> errorInfos = new ArrayList<>(idList.size());
		// checkFields throws for the whole batch, so a bad field definition never produces
		// per-record errors.
		checkFields();
		List<ErrorInfo> fieldRequiredErrorInfos = checkFieldRequired();
		errorInfos.addAll(fieldRequiredErrorInfos);
		List<ErrorInfo> idErrorInfos = checkIdList(idList);
		errorInfos.addAll(idErrorInfos);
		List<ErrorInfo> lockStatusErrorInfos = checkLockStatus(idList);
		errorInfos.addAll(lockStatusErrorInfos);
		return errorInfos;
	}

	@Override
	protected List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList) {
		// Every loaded object gets every pending field applied in list order, and the changes stay
		// in memory until the single save in doUpdateDynObjs.
		for (DynamicObject dynObj : dynObjs) {
			for (PendingField field : fields) {
				IDataEntityProperty property = field.getProperty();
				FieldUpdater fieldUpdater = FieldUpdaterFactory.getFieldUpdater(property);
				fieldUpdater.execute(dynObj, field);
			}
		}
		OperationResult operationResult = doUpdateDynObjs(appId, entityNumber, dynObjs);
		return buildErrorInfo(operationResult);
	}

	/**
	 * 0. 检查字段
	 * 1. 不支持批量编辑的字段
	 * 2. 不支持使用添加模式的字段
	 */
	private void checkFields() {
		for (PendingField field : fields) {
			IDataEntityProperty property = field.getProperty();
			// A null property is reported here, before the type checks, which would otherwise call
			// getDisplayName on it.
			if (Objects.isNull(property)) {
				throw new RestApiException(String.format("参数异常，字段[%s]属性为空", field.getField()));
			}
			if (notSupportBatchEdit(property)) {
				throw new RestApiException(String.format("字段[%s]不支持批量编辑", property.getDisplayName()));
			}
			if (notSupportUseAddMode(property, field.getUpdateMode())) {
				throw new RestApiException(String.format("字段[%s]不支持该更新模式", property.getDisplayName()));
			}
		}
	}

	/**
	 * 必填字段校验
	 */
	private List<ErrorInfo> checkFieldRequired() {
		List<ErrorInfo> allFieldErrorInfos = Lists.newArrayList();
		for (PendingField field : fields) {
			if (isRequiredField(field) && isEmptyValue(field)) {
				// Each empty required field adds one error per loaded record, so two such fields
				// on three records give six errors; ids that failed to load get none here.
				allFieldErrorInfos.addAll(buildErrorInfo(field.getProperty().getDisplayName().toString()));
			}
		}
		return allFieldErrorInfos;
	}


	/**
	 * 构建必填字段为空的错误信息
	 */
	private List<ErrorInfo> buildErrorInfo(String propertyName) {
		return id2DynObj.keySet().stream().map(id -> new ErrorInfo(id, String.format("请填写“%s” ", propertyName))).collect(Collectors.toList());
	}

	/**
	 * 判断是否为空字段
	 */
	private boolean isEmptyValue(PendingField field) {
		List<Object> fieldValues = FieldValueHelper.getConvertedFieldValues(field);
		// Nulls are dropped before joining, so [null] and [""] both join to "" and count as empty.
		String valueStr = fieldValues.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(","));
		return StringUtils.isEmpty(valueStr);
	}

	/**
	 * 某个字段是否设置必填
	 */
	private boolean isRequiredField(PendingField field) {
		IDataEntityProperty property = field.getProperty();
		if (property instanceof DynamicProperty) {
			// The field counts as required only when the FieldRequired custom setting is "2" or
			// "3". Any other value, a missing setting, or a property that is not a DynamicProperty
			// means not required.
			String fieldRequired = (String) ((DynamicProperty) property).getCustomProperty("FieldRequired");
			return Objects.equals("2", fieldRequired) || Objects.equals("3", fieldRequired);
		}
		return false;
	}

	/**
	 * 是否不支持选用添加模式
	 */
	private boolean notSupportUseAddMode(IDataEntityProperty property, FieldUpdateModeEnum updateMode) {
		// Add mode is refused for fields outside the two multi-value types, while update mode
		// passes for any batch-editable field.
		return !supportAddMode(property) && updateMode == FieldUpdateModeEnum.add;
	}

	/**
	 * 是否支持选用添加模式
	 */
	private boolean supportAddMode(IDataEntityProperty property) {
		return property instanceof NoCodeMulComboProp || property instanceof NoCodeMulRefBillProp;
	}

	/**
	 * 是否不支持批量编辑
	 */
	private boolean notSupportBatchEdit(IDataEntityProperty property) {
		return !supportBatchEdit(property);
	}

	/**
	 * 是否支持批量编辑
	 */
	private boolean supportBatchEdit(IDataEntityProperty property) {
		// Only these property kinds may be batch edited; any other type makes checkFields throw
		// for the whole batch.
		return property instanceof TextProp || property instanceof DecimalProp ||
			property instanceof ComboProp || property instanceof DateTimeProp ||
			property instanceof INoCodeRefBillProp;
	}

	private List<ErrorInfo> checkIdList(List<Object> idList) {
		// Equal counts are taken as every id having loaded, which skips the set comparison.
		if (dynObjs.length == idList.size()) {
			return new ArrayList<>();
		}

		Set<Object> existIdList = id2DynObj.keySet();
		Set<Object> notExistIdList = Sets.newHashSet(idList);
		// Requested ids without a loaded object of equal primary key are reported; for example,
		// requesting 1,2,3 when only 1 and 3 load reports 2.
		notExistIdList.removeAll(existIdList);
		return notExistIdList.stream().map(id -> new ErrorInfo(id, "可能已经被删除")).collect(Collectors.toList());
	}

	private List<ErrorInfo> checkLockStatus(List<Object> idList) {
		return idList.stream()
			.filter(id -> {
				DynamicObject dynObj = id2DynObj.get(id);
				// A record counts as locked only if it loaded, carries the lock status property
				// and its value equals the LOCKED code, so entities without that property never
				// report locks.
				return Objects.nonNull(dynObj)
					&& dynObj.containsProperty(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY)
					&& Objects.equals(dynObj.getString(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY), WfConsts.WfLockStatusEnum.LOCKED.getCode());
			})
			.map(id -> new ErrorInfo(id, "流程锁定中，不可编辑"))
			.collect(Collectors.toList());
	}

	/**
	 * Builds one option set for the whole save. Every flag is passed as the string "true" except
	 * currbizappid, which carries the app id.
	 */
	private static OperationResult doUpdateDynObjs(String appId, String entityNumber, DynamicObject[] dynObjs) {
		OperateOption option = OperateOption.create();
		//是否需生成单据编号,true为生成
		option.setVariableValue("autogeneratebillno", String.valueOf(true));
		option.setVariableValue("currbizappid", appId);
		option.setVariableValue("ignorewarn", String.valueOf(true));
		// 批量标志
		option.setVariableValue("batchImport", String.valueOf(true));
		// 忽略交互
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("strictvalidation", Boolean.TRUE.toString());
		return NoCodeOperationServiceHelper.executeOperate("save", entityNumber, dynObjs, option);
	}

	private String getSelectProperties(MainEntityType dataEntityType, List<PendingField> fields){
		// A set, so a pending field named id or the lock key is selected only once.
		Set<String> fieldSet = fields.stream().map(PendingField::getField).collect(Collectors.toSet());
		fieldSet.add(ID);
		fieldSet.add(WfConsts.WfLockStatusEnum.LOCK_STATUS_KEY);
		if (Objects.nonNull(dataEntityType.getProperty("nocodebillnofield"))) {
			fieldSet.add("nocodebillnofield");
		}
		return String.join(",", fieldSet);
	}

	private List<ErrorInfo> buildErrorInfo (OperationResult operationResult){
		List<ErrorInfo> resultList = Lists.newArrayList();
		// Success requires both the operation and its validation result to succeed; if either
		// fails, control falls through to error mapping.
		if (operationResult.isSuccess() && operationResult.getValidateResult().isSuccess()) {
			return resultList;
		}
		List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
		// A failed result with no validation errors fails every record of the save.
		if (CollectionUtils.isEmpty(validateErrors)) {
			Arrays.stream(dynObjs).forEach(dynObj -> resultList.add(new ErrorInfo(dynObj.getPkValue(), "保存失败")));
			return resultList;
		}
		// Errors from all validators are flattened, so one record can receive several ErrorInfo
		// entries, each keyed by the primary key the error reports.
		List<OperateErrorInfo> errorMessages = validateErrors.stream().flatMap(e -> e.getAllErrorInfo().stream()).collect(Collectors.toList());
		List<ErrorInfo> list = Lists.newArrayListWithCapacity(errorMessages.size());
		errorMessages.forEach(e -> {
			ErrorInfo errorInfo = new ErrorInfo(e.getPkValue(), e.getMessage());
			list.add(errorInfo);
		});
		return list;
	}
}
