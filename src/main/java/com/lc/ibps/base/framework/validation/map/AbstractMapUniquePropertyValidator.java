/*
 * Abstract validator for Map rows with a table name and unique columns. validate builds one or
 * more unique values from the row, claims each one in a shared in-flight map and then checks the
 * database. The database check uses a subclass-supplied function, or otherwise a COUNT query that
 * excludes the row's own primary key on update. All context state lives behind abstract accessors.
 * validate sets the validation and the entity name before use, and the subclass releases the keys
 * held in the context set when the context ends.
 */
package com.lc.ibps.base.framework.validation.map;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.ValidationErrors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 基于MAP的唯一性验证器基类。
 * <p>
 * 每个唯一值先放入共享的在途值集合（别的上下文未释放时报错），再查数据库是否已存在（更新时排除本行）；
 * 占用的值在clearContext时释放。上下文状态由子类保存。
 */
public abstract class AbstractMapUniquePropertyValidator {

	private static final Logger logger = LoggerFactory.getLogger(AbstractMapUniquePropertyValidator.class);

	protected final IConcurrentCollectionManager collectionManager;

	protected final JdbcTemplateProvider jdbcTemplateProvider;

	protected AbstractMapUniquePropertyValidator(IConcurrentCollectionManager collectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
		this.collectionManager = collectionManager;
		this.jdbcTemplateProvider = jdbcTemplateProvider;
	}

	public abstract String getFullEntityName();

	public abstract void setFullEntityName(String fullEntityName);

	public abstract boolean isSkipValidation();

	/**
	 * 为true时所有唯一列合起来是一个唯一值（组合唯一），否则每个唯一列各自唯一。
	 */
	public abstract Boolean getSingleUniqueValue();

	/**
	 * 查库用的JdbcTemplate，为null时用jdbcTemplateProvider的默认数据源。
	 */
	public abstract JdbcTemplate getJdbcTemplate();

	public abstract MapUniquePropertyValidation getValidation();

	public abstract void setValidation(MapUniquePropertyValidation validation);

	public abstract boolean isUpdate();

	/**
	 * 新建时判断值是否已在库中，参数为本次校验的 列名 -> 值；为null时按表查询。
	 */
	public abstract Function<Object, Boolean> getExistInDBExecutionForInsert();

	/**
	 * 更新时判断值是否已被其他行使用，参数同上；为null时按表查询并排除本行主键。
	 */
	public abstract Function<Object, Boolean> getExistInDBExecutionForUpdate();

	public abstract Map<String, Long> getUniqueValueMap();

	public abstract void createUniqueValueMap();

	public abstract Set<String> getContextUniqueValueSet();

	public abstract void setContextUniqueValueSet(Set<String> set);

	public abstract String getUniqueValueMapKey();

	/**
	 * 共享在途值集合的键，各线程相同。
	 */
	protected String genValueMapKey() {
		return getUniqueValueMapKey();
	}

	/**
	 * 校验一条Map数据的唯一列；同一上下文可多次校验（如批量），占用的值到clearContext时一起释放。
	 */
	public ValidationErrors validate(MapUniquePropertyValidation validation) {
		ValidationErrors errors = new ValidationErrors();
		if (isSkipValidation()) {
			return errors;
		}
		// The validation and the entity name are stored first, because existInDB and the key
		// building below read them back through the getters.
		setValidation(validation);
		setFullEntityName(validation.getEntityName());
		// The subclass must make getUniqueValueMap and getContextUniqueValueSet usable after this
		// call and the null check below.
		createUniqueValueMap();
		if (getContextUniqueValueSet() == null) {
			setContextUniqueValueSet(new HashSet<String>());
		}

		List<Map<String, Object>> uniqueValues = new ArrayList<Map<String, Object>>();
		Map<String, Object> single = new LinkedHashMap<String, Object>();
		// Example with unique columns code and name and row {code=a, name=b}. In combined mode the
		// result is one value {code=a, name=b}. Otherwise there are two values, {code=a} and
		// {name=b}, and an empty column is simply skipped.
		for (String property : validation.getUniqueProperties()) {
			Object value = validation.getData().get(property);
			if (getSingleUniqueValue()) {
				// Empty values are kept at this point so the check below can drop the whole
				// combination.
				single.put(property, value);
			} else if (BeanUtils.isNotEmpty(value)) {
				Map<String, Object> one = new LinkedHashMap<String, Object>();
				one.put(property, value);
				uniqueValues.add(one);
			}
		}
		// 组合唯一时有空值的组合不算重复，和数据库唯一索引一致
		if (getSingleUniqueValue() && !single.isEmpty() && single.values().stream().allMatch(BeanUtils::isNotEmpty)) {
			uniqueValues.add(single);
		}

		for (Map<String, Object> uniqueValue : uniqueValues) {
			// The LinkedHashMap keeps the column order, so for table t_user the key is
			// t_user:code=a, name=b. The same row therefore always gives the same key.
			String text = uniqueValue.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", "));
			String key = StringUtil.build(getFullEntityName(), ":", text);
			// Atomic claim. A value already claimed, including one claimed earlier in this same
			// context, is reported as in use and is not recorded, so it is not released here.
			if (getUniqueValueMap().putIfAbsent(key, SystemClock.now()) != null) {
				errors.addError(StringUtil.build("【", getFullEntityName(), "】中【", text, "】正在被其他操作使用"));
				continue;
			}
			// The key is recorded before the database check, so it is released on clearContext
			// even if the check throws.
			getContextUniqueValueSet().add(key);
			if (existInDB(uniqueValue)) {
				errors.addError(StringUtil.build("【", getFullEntityName(), "】中【", text, "】已存在"));
			}
		}
		return errors;
	}

	private boolean existInDB(Map<String, Object> uniqueValue) {
		// A subclass function, when one is present, replaces the built-in query entirely for that
		// mode.
		Function<Object, Boolean> execution = isUpdate() ? getExistInDBExecutionForUpdate() : getExistInDBExecutionForInsert();
		if (execution != null) {
			return Boolean.TRUE.equals(execution.apply(uniqueValue));
		}
		MapUniquePropertyValidation validation = getValidation();
		// The args and the WHERE columns both come from the same LinkedHashMap, so the
		// placeholders line up with their values.
		List<Object> args = new ArrayList<Object>(uniqueValue.values());
		// The table name and the column names are concatenated into the SQL as given; only the
		// values are bound. For {code=a} on update the query is SELECT COUNT(1) FROM t_user WHERE
		// code = ? AND id_ <> ?, with pk name id_ and args a and the row's key.
		StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM ").append(validation.getEntityName()).append(" WHERE ")
				.append(uniqueValue.keySet().stream().map(column -> column + " = ?").collect(Collectors.joining(" AND ")));
		Object pk = validation.getData().get(validation.getPkName());
		// Without a primary key value, even an update is checked like an insert.
		if (isUpdate() && BeanUtils.isNotEmpty(pk)) {
			sql.append(" AND ").append(validation.getPkName()).append(" <> ?");
			args.add(pk);
		}
		JdbcTemplate jdbcTemplate = getJdbcTemplate() != null ? getJdbcTemplate() : jdbcTemplateProvider.getJdbcTemplate(null);
		Integer count = jdbcTemplate.queryForObject(sql.toString(), Integer.class, args.toArray());
		// A null count is treated as not existing.
		return count != null && count > 0;
	}

	/**
	 * 回收上下文，子类在释放本上下文占用的值之前调用。
	 */
	public void clearContext() {
		// Only logs the context. Removing the claimed keys and clearing the context state are left
		// to the subclass.
		if (logger.isDebugEnabled()) {
			logger.debug("Validation '{}' clear context, uniqueValues {}.", getFullEntityName(), getContextUniqueValueSet());
		}
	}
}
