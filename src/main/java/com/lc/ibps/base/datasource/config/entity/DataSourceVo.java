/*
 * Carries one data source definition from XML, YAML or Spring datasource properties into
 * DataSourceDefService.createDataSource. That method copies the fields and variables into pool
 * properties.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据源定义：别名、数据库类型、连接信息，以及其余连接池属性（variables，按所用连接池的属性名）。
 */
public class DataSourceVo {

	private String alias;
	private String dbType;
	/**
	 * Exposed as getIsDefault/setIsDefault, so bean introspection sees a property named isDefault.
	 */
	private boolean isDefault;
	private String driverClassName;
	private String driverUrl;
	private String username;
	private String password;
	/**
	 * createDataSource iterates this map, so it must not be set to null.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(String driverUrl) {
		this.driverUrl = driverUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The live map is returned, not a copy, so changes made through it alter this definition.
	 */
	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
