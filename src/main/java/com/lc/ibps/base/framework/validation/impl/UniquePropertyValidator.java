/*
 * Checks fields marked @UniqueProperty in two steps. First it claims each value in a map of
 * in-flight values shared by all threads, then it counts matching rows in the entity's table.
 * validate records the keys this thread claimed in a thread-local set. processAfterInvoke must run
 * once the guarded operation ends, because it releases those keys and resets the flag set by
 * setUpdate. Without it the values stay claimed, and every later validation reports them as in
 * use.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.UniqueProperty;
import com.lc.ibps.base.framework.validation.ValidationErrors;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 实体唯一属性验证器：校验标注了{@link UniqueProperty}的属性值没有被其他线程正在新建或更新的实体占用，
 * 也不在表中（更新时不算本行）。表取实体的 @TableName，列取 @TableField 的值或属性名的下划线形式，
 * 主键列取 @TableId 属性的列或 id；实体没有 @TableName 时不查库。
 * <p>
 * 一个DAO单例共用一个实例，每次调用的状态都放在ThreadLocal中，调用结束后由processAfterInvoke回收。
 */
public class UniquePropertyValidator {

	/**
	 * The same map key for every instance and thread, so all DAOs share one set of in-flight
	 * values.
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + UniquePropertyValidator.class.getSimpleName() + "$VALUEMAP";

	private final IConcurrentCollectionManager collectionManager;

	/** 是否为更新实体 */
	private final ThreadLocal<Boolean> isUpdate = new ThreadLocal<Boolean>();

	/** 本次调用占用的唯一值 */
	private final ThreadLocal<Set<String>> contextUniqueValueSet = new ThreadLocal<Set<String>>();

	public UniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate.set(isUpdate);
	}

	private boolean isUpdate() {
		// An unset flag counts as insert, so setUpdate(true) is needed before validating an
		// update.
		return isUpdate.get() != null && isUpdate.get();
	}

	/**
	 * 校验一个实体或实体集合；没有标注唯一属性的对象（如Map参数）没有错误。
	 */
	public ValidationErrors validate(Object params) {
		ValidationErrors errors = new ValidationErrors();
		// A lone entity, and also a Map parameter, is wrapped as a one-element list so both shapes
		// go through the same loop.
		Collection<?> entities = params instanceof Collection ? (Collection<?>) params : Collections.singletonList(params);
		Map<String, Long> uniqueValueMap = collectionManager.getMap(UNIQUE_VALUE_MAP_KEY);
		// The set is kept if it already exists, so several validate calls before
		// processAfterInvoke add to one set and all their keys are released together.
		if (contextUniqueValueSet.get() == null) {
			contextUniqueValueSet.set(new HashSet<String>());
		}
		for (Object entity : entities) {
			if (entity == null) {
				continue;
			}
			for (Field field : ReflectUtil.getFields(entity.getClass())) {
				// Unannotated fields get null, and the isEmpty check below then skips them
				// together with empty annotated values.
				Object value = field.isAnnotationPresent(UniqueProperty.class) ? ReflectUtil.getFieldValue(entity, field) : null;
				if (BeanUtils.isEmpty(value)) {
					continue;
				}
				// Example: entity class com.x.User, field code and value a give the key
				// com.x.User.code=a, so equal values in different classes or fields do not clash.
				String key = StringUtil.build(entity.getClass().getName(), ".", field.getName(), "=", value);
				String message = StringUtil.build("【", entity.getClass().getSimpleName(), "】属性【", field.getName(), "】的值【", value, "】正在被其他操作使用");
				// putIfAbsent is atomic. A non-null result means the key is already claimed,
				// whether by another thread, by an earlier item in this same batch or by an
				// earlier call in this context. That key is not recorded here, so this context
				// never releases a claim it does not own.
				if (uniqueValueMap.putIfAbsent(key, SystemClock.now()) != null) {
					errors.addError(message);
					continue;
				}
				// The key is recorded only after it has been claimed, even if the database check
				// below fails.
				contextUniqueValueSet.get().add(key);
				if (existInDB(entity, field, value)) {
					errors.addError(StringUtil.build("【", entity.getClass().getSimpleName(), "】属性【", field.getName(), "】的值【", value, "】已存在"));
				}
			}
		}
		return errors;
	}

	private boolean existInDB(Object entity, Field field, Object value) {
		TableName table = entity.getClass().getAnnotation(TableName.class);
		if (table == null) {
			return false;
		}
		// The table name and the column name are concatenated into the SQL; only the value is
		// bound.
		String sql = StringUtil.build("SELECT COUNT(1) FROM ", table.value(), " WHERE ", column(field), " = ?");
		// Only PO entities supply an id, so the own-row exclusion below applies to them alone.
		Object id = entity instanceof PO ? ((PO<?>) entity).getId() : null;
		Integer count;
		if (isUpdate() && BeanUtils.isNotEmpty(id)) {
			// The primary key column comes from the first @TableId field, resolved like any other
			// column, or falls back to id.
			String pk = Arrays.stream(ReflectUtil.getFields(entity.getClass())).filter(f -> f.isAnnotationPresent(TableId.class))
					.findFirst().map(UniquePropertyValidator::column).orElse("id");
			// The extra condition pk <> ? keeps an updated row from matching its own current
			// value.
			count = AppUtil.getBean(JdbcTemplate.class).queryForObject(StringUtil.build(sql, " AND ", pk, " <> ?"), Integer.class, value, id);
		} else {
			count = AppUtil.getBean(JdbcTemplate.class).queryForObject(sql, Integer.class, value);
		}
		// A null count is treated as not existing.
		return count != null && count > 0;
	}

	private static String column(Field field) {
		TableField tableField = field.getAnnotation(TableField.class);
		TableId tableId = field.getAnnotation(TableId.class);
		// A non-empty @TableField value wins, then a @TableId value, otherwise the field name in
		// underscore form. For example, userName without annotations maps to user_name.
		String column = tableField != null ? tableField.value() : tableId != null ? tableId.value() : "";
		return StringUtil.isNotEmpty(column) ? column : StrUtil.toUnderlineCase(field.getName());
	}

	/**
	 * 调用结束后释放本次占用的唯一值并复位更新标志。
	 */
	public void processAfterInvoke() {
		// Only keys that this thread claimed are removed, so values claimed by other threads stay
		// in place.
		Set<String> keys = contextUniqueValueSet.get();
		if (keys != null) {
			Map<String, Long> uniqueValueMap = collectionManager.getMap(UNIQUE_VALUE_MAP_KEY);
			keys.forEach(uniqueValueMap::remove);
		}
		// Both thread-locals are removed so a pooled thread does not carry state into the next
		// call.
		contextUniqueValueSet.remove();
		isUpdate.remove();
	}
}
