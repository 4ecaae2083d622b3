/*
 * Holds the collaborators shared by database-type components (JDBC template, common DAO, dialect
 * and common config), which are set through the IDbType setters. It also keeps two per-thread
 * values, a needLocal marker and a current alias. Both are TransmittableThreadLocal, so a value
 * set on one thread carries into tasks run through TTL-aware executors. Callers that set them need
 * the matching remove call so values don't linger on pooled threads.
 */
package com.lc.ibps.base.db.table.base;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IDbType;
import com.lc.ibps.base.framework.table.IDialect;

import org.springframework.jdbc.core.JdbcTemplate;

public class BaseDbType implements IDbType{

	private ThreadLocal<String> needLocal = new TransmittableThreadLocal<>();
	private ThreadLocal<String> currentAlias = new TransmittableThreadLocal<>();
	protected JdbcTemplate jdbcTemplate;
	protected ICommonDao<?> commonDao;
	protected Dialect dialect;
	protected DatabaseCommonConfig databaseCommonConfig;

	public void setNeedLocal(String value) {
		needLocal.set(value);
	}
	
	/**
	 * Any non-blank string counts as set; the value itself is otherwise ignored.
	 */
	public boolean isNeedLocal() {
		return StringUtil.isNotBlank(needLocal.get());
	}

	public void removeNeedLocal() {
		needLocal.remove();
	}

	public void setCurrentAlias(String value) {
		currentAlias.set(value);
	}

	public String getCurrentAlias() {
		return currentAlias.get();
	}

	public void removeCurrentAlias() {
		currentAlias.remove();
	}

	@Override
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public void setCommonDao(ICommonDao<?> commonDao) {
		this.commonDao = commonDao;
	}

	@Override
	public void setDialect(IDialect dialect) {
		// Only a Dialect implementation is accepted; any other IDialect fails here with
		// ClassCastException.
		this.dialect = (Dialect)dialect;
	}

	@Override
	public void setDatabaseCommonConfig(DatabaseCommonConfig databaseCommonConfig) {
		this.databaseCommonConfig = databaseCommonConfig;
	}

	@Override
	public String getDbType() {
		return DbUtil.getCurDBtype();
	}

}
