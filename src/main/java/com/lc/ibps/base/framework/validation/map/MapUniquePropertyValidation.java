/*
 * Immutable description of one Map uniqueness check that the validator reads: the table, its
 * primary key column, the row data and the unique columns to check.
 */
package com.lc.ibps.base.framework.validation.map;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 一次Map唯一性校验的内容：表名、主键列、数据和唯一列。
 */
public class MapUniquePropertyValidation {

	/** 实体名，即表名 */
	private final String entityName;

	/** 主键列名，更新时排除本行 */
	private final String pkName;

	/** 列名 -> 值 */
	private final Map<String, Object> data;

	/** 唯一列名 */
	private final List<String> uniqueProperties;

	public MapUniquePropertyValidation(String entityName, String pkName, Map<String, Object> data, String... uniqueProperties) {
		this.entityName = entityName;
		this.pkName = pkName;
		this.data = data;
		// Arrays.asList gives a fixed-size list backed by the varargs array. With no unique
		// columns the list is empty and validate checks nothing.
		this.uniqueProperties = Arrays.asList(uniqueProperties);
	}

	public String getEntityName() {
		return entityName;
	}

	public String getPkName() {
		return pkName;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public List<String> getUniqueProperties() {
		return uniqueProperties;
	}
}
