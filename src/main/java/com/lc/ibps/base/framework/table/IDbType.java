/*
 * Setters through which each database-specific component receives its JdbcTemplate, common DAO,
 * dialect and common config, plus its type key, such as "mssql" in the SQL Server view operator.
 */
package com.lc.ibps.base.framework.table;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.framework.config.DatabaseCommonConfig;

/**
 * 数据库类型相关组件的公共设置。
 */
public interface IDbType {

	void setJdbcTemplate(JdbcTemplate jdbcTemplate);

	void setCommonDao(ICommonDao<?> commonDao);

	void setDialect(IDialect dialect);

	void setDatabaseCommonConfig(DatabaseCommonConfig databaseCommonConfig);

	/** 当前数据库类型 */
	String getDbType();
}
