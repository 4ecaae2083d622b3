/*
 * Keeps the context of a map-based uniqueness check in ThreadLocal fields, so one shared instance
 * can serve many threads, each seeing only what it set itself. On one thread, the caller sets the
 * entity name, JDBC template, update flag and existence checks. It calls createUniqueValueMap to
 * bind the map the collection manager returns for genValueMapKey, and stores a context set of
 * keys. clearContext removes those keys from the map and this thread's values, so every step must
 * run on the same thread.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.lang.Assert;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 类名称：基于MAP的唯一性验证器
 */
public class MapUniquePropertyValidator extends AbstractMapUniquePropertyValidator {
	/**
	 * clearContext synchronizes on this interned literal, the same object the inner-variable
	 * validator locks on. As a result, clearContext calls across all instances of both classes run
	 * one at a time.
	 */
	private String lock = "0";

	private final static Logger logger = LoggerFactory.getLogger(MapUniquePropertyValidator.class);

	/**
	 * Resolves to "$MapUniquePropertyValidator$VALUEMAP", which is separate from the key of the
	 * inner-variable validator.
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + MapUniquePropertyValidator.class.getSimpleName() + "$VALUEMAP";
	
	public MapUniquePropertyValidator(IConcurrentCollectionManager collectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
		super(collectionManager, jdbcTemplateProvider);
	}

	private ThreadLocal<Map<String, Long>> uniqueValueMap = new ThreadLocal<Map<String, Long>>();

	/**
	 * 实体上下文缓存的唯一值集合
	 */
	private ThreadLocal<Set<String>> contextUniqueValueSet = new ThreadLocal<Set<String>>();

	private ThreadLocal<MapUniquePropertyValidation> validation = new ThreadLocal<MapUniquePropertyValidation>();

	private ThreadLocal<Boolean> singleUniqueValue = new ThreadLocal<Boolean>();

	/**
	 * 是否为更新实体
	 */
	private ThreadLocal<Boolean> isUpdate = new ThreadLocal<Boolean>();

	/**
	 * Any non-blank value marks this thread as skipping validation. clearContext does not remove
	 * it; only removeSkipValidation does.
	 */
	private ThreadLocal<String> isSkip = new ThreadLocal<String>();

	private ThreadLocal<String> fullEntityName = new ThreadLocal<String>();

	private ThreadLocal<JdbcTemplate> jdbcTemplate = new ThreadLocal<JdbcTemplate>();

	private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForInsert = new ThreadLocal<Function<Object, Boolean>>();

	private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForUpdate = new ThreadLocal<Function<Object, Boolean>>();

	@Override
	public String getFullEntityName() {
		return fullEntityName.get();
	}

	@Override
	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName.set(fullEntityName);
	}

	@Override
	public boolean isSkipValidation() {
		return StringUtil.isNotBlank(isSkip.get());
	}

	public void setSkipValidation() {
		this.isSkip.set("0");
	}

	public void removeSkipValidation() {
		this.isSkip.remove();
	}

	@Override
	public Boolean getSingleUniqueValue() {
		// A thread that never set the flag, or set null, reads false.
		return singleUniqueValue.get() == null ? false : singleUniqueValue.get();
	}

	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue.set(singleUniqueValue);
	}

	@Override
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate.get();
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate.set(jdbcTemplate);
	}

	@Override
	public MapUniquePropertyValidation getValidation() {
		return validation.get();
	}

	@Override
	public void setValidation(MapUniquePropertyValidation validation) {
		this.validation.set(validation);
	}

	@Override
	public boolean isUpdate() {
		// The null check keeps an unset flag from failing on unboxing, so an unset flag reads
		// false.
		return isUpdate.get() != null && isUpdate.get();
	}

	public void setUpdate(Boolean isUpdate) {
		this.isUpdate.set(isUpdate);
	}

	@Override
	public Function<Object, Boolean> getExistInDBExecutionForInsert() {
		return existInDBExecutionForInsert.get();
	}

	public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecutionForInsert) {
		this.existInDBExecutionForInsert.set(existInDBExecutionForInsert);
	}

	@Override
	public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
		return existInDBExecutionForUpdate.get();
	}

	public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate.set(existInDBExecutionForUpdate);
	}

	@Override
	public Map<String, Long> getUniqueValueMap() {
		// A thread without createUniqueValueMap gets an error instead of null.
		Assert.notNull(uniqueValueMap.get(), StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getText(), StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getCode(), getFullEntityName());
		return uniqueValueMap.get();
	}

	@Override
	public void createUniqueValueMap() {
		// Each call rebinds this thread to the map the collection manager returns for the current
		// key, replacing any earlier binding.
		uniqueValueMap.set(collectionManager.getMap(genValueMapKey()));
	}

	@Override
	public Set<String> getContextUniqueValueSet() {
		return contextUniqueValueSet.get();
	}

	@Override
	public void setContextUniqueValueSet(Set<String> set) {
		this.contextUniqueValueSet.set(set);
	}

	@Override
	public void clearContext() {
		synchronized (lock) {// 系统单例需要同步锁回收context，对外只有线程安全性
			super.clearContext();

			// Only this thread's context set is read, so keys stored by other threads stay in the
			// shared map.
			Set<String> contextUniqueValueSetValue = contextUniqueValueSet.get();

			if (contextUniqueValueSetValue != null) {
				Iterator<String> ite = contextUniqueValueSetValue.iterator();
				while (ite.hasNext()) {
					String key = ite.next();
					// This reads the ThreadLocal directly, not through getUniqueValueMap. If a
					// context set exists but no map was created on this thread, it throws
					// NullPointerException rather than the assertion error. remove returns null
					// for a key no longer in the map.
					Long succ = uniqueValueMap.get().remove(key);

					if (logger.isDebugEnabled()) {
						logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getFullEntityName(), key, succ);
					}
				}
			}

			// Removing every value matters on pooled threads. Without it, the next task on the
			// same thread would see this task's map, entity name and checks.
			uniqueValueMap.remove();
			contextUniqueValueSet.remove();
			validation.remove();
			jdbcTemplate.remove();
			isUpdate.remove();
			fullEntityName.remove();
			existInDBExecutionForInsert.remove();
			existInDBExecutionForUpdate.remove();
		}
	}

	@Override
	public String getUniqueValueMapKey() {
		return UNIQUE_VALUE_MAP_KEY;
	}

}
