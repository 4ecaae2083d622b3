/*
 * Keeps the context of one map-based uniqueness check in plain instance fields, so every thread
 * that calls the same instance reads and writes the same state. A caller sets the JDBC template,
 * entity name, update flag and existence-check functions. It then calls createUniqueValueMap to
 * bind the map the collection manager returns for genValueMapKey, and stores a context set of
 * keys. clearContext removes those keys from the map and drops the context.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.lang.Assert;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 类名称：基于MAP的唯一性验证器
 */
public class MapUniquePropertyInnerVariableValidator extends AbstractMapUniquePropertyValidator {
	/**
	 * clearContext synchronizes on this literal. Because string literals are interned, every
	 * instance of this class, and of any class locking on the same literal, shares this one
	 * monitor, so their clearContext calls run one after another.
	 */
	private String lock = "0";

	private final static Logger logger = LoggerFactory.getLogger(MapUniquePropertyInnerVariableValidator.class);

	/**
	 * Resolves to "$MapUniquePropertyInnerVariableValidator$VALUEMAP", which differs from the key
	 * of the thread-local validator.
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + MapUniquePropertyInnerVariableValidator.class.getSimpleName() + "$VALUEMAP";
	
	public MapUniquePropertyInnerVariableValidator(IConcurrentCollectionManager collectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
		super(collectionManager, jdbcTemplateProvider);
	}

	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	private Map<String, Long> uniqueValueMap;

	@Override
	public Map<String, Long>  getUniqueValueMap() {
		// When createUniqueValueMap has not run since the last clearContext, this fails with the
		// ERROR_UNIQUEVALUEMAP_NULL text, filled with its code and the entity name, instead of
		// returning null.
		Assert.notNull(uniqueValueMap, StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getText(), StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getCode(), getFullEntityName());
		return uniqueValueMap;
	}
	
	@Override
	public void createUniqueValueMap() {
		uniqueValueMap = collectionManager.getMap(genValueMapKey());
	}

	/**
	 * 实体上下文缓存的唯一值集合
	 */
	private Set<String> contextUniqueValueSet;
	
	@Override
	public Set<String> getContextUniqueValueSet() {
		return contextUniqueValueSet;
	}

	@Override
	public void setContextUniqueValueSet(Set<String> set) {
		this.contextUniqueValueSet = set;
	}

	private MapUniquePropertyValidation validation;

	@Override
	public MapUniquePropertyValidation getValidation() {
		return validation;
	}

	@Override
	public void setValidation(MapUniquePropertyValidation validation) {
		this.validation = validation;
	}

	/**
	 * Any non-blank value means skip. setSkipValidation stores "0", which is non-blank, and
	 * removeSkipValidation nulls it; clearContext leaves it untouched.
	 */
	private String isSkip;
	
	@Override
	public boolean isSkipValidation() {
		return StringUtil.isNotBlank(isSkip);
	}

	public void setSkipValidation() {
		this.isSkip = "0";
	}

	public void removeSkipValidation() {
		this.isSkip = null;
	}

	private Boolean singleUniqueValue = false;

	@Override
	public Boolean getSingleUniqueValue() {
		// A null stored through setSingleUniqueValue(null) reads as false.
		return Optional.ofNullable(singleUniqueValue).orElse(false);
	}

	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue = singleUniqueValue;
	}

	private Boolean isUpdate = false;
	
	private String fullEntityName;

	private Function<Object, Boolean> existInDBExecutionForInsert;

	private Function<Object, Boolean> existInDBExecutionForUpdate;

	@Override
	public boolean isUpdate() {
		// Reads false after clearContext, which sets the flag to null.
		return Optional.ofNullable(isUpdate).orElse(false);
	}

	public void setUpdate(Boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
	
	@Override
	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName = fullEntityName;
	}
	
	@Override
	public String getFullEntityName() {
		return fullEntityName;
	}

	@Override
	public Function<Object, Boolean> getExistInDBExecutionForInsert() {
		return existInDBExecutionForInsert;
	}

	public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecutionForInsert) {
		this.existInDBExecutionForInsert = existInDBExecutionForInsert;
	}

	@Override
	public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
		return existInDBExecutionForUpdate;
	}

	public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate = existInDBExecutionForUpdate;
	}

	@Override
	public void clearContext() {
		synchronized (lock) {// 系统单例需要同步锁回收context，对外只有线程安全性
			super.clearContext();

			Set<String> contextUniqueValueSetValue = getContextUniqueValueSet();

			// With no context set nothing is removed. Otherwise each listed key is removed from
			// the shared map through getUniqueValueMap, which fails if no map was created. A key
			// already absent gives null, and that null is what the debug line logs.
			if (contextUniqueValueSetValue != null) {
				Iterator<String> ite = contextUniqueValueSetValue.iterator();
				while (ite.hasNext()) {
					String key = ite.next();
					Long succ = getUniqueValueMap().remove(key);

					if (logger.isDebugEnabled()) {
						logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getFullEntityName(), key, succ);
					}
				}
			}

			// The fields are nulled only after the loop, because the loop needs the map.
			// singleUniqueValue and isSkip are not reset here.
			uniqueValueMap = null;
			contextUniqueValueSet = null;
			validation = null;
			jdbcTemplate = null;
			isUpdate = null;
			fullEntityName = null;
			existInDBExecutionForInsert = null;
			existInDBExecutionForUpdate = null;
		}
	}

	@Override
	public String getUniqueValueMapKey() {
		return UNIQUE_VALUE_MAP_KEY;
	}

}
