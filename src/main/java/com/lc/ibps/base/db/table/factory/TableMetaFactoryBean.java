/*
 * Spring FactoryBean that creates the table metadata reader for dbType (default "mysql") through
 * DatabaseFactory.getTableMetaByDbType. It then hands the reader its JdbcTemplate, common DAO and
 * shared config. Unlike the operator factories, it sets no dialect.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.ICommonDao;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MetaDataTable 工厂类
 */
public class TableMetaFactoryBean implements FactoryBean<BaseTableMeta> {
	
	/**
	 * Meta
	 */
	private BaseTableMeta tableMeta;

	/**
	 * DbType
	 */
	private String dbType = "mysql";
	
	/**
	 * jdbcTemplate
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * 间接dao
	 */
	private ICommonDao<?> commonDao;
	
	private DatabaseCommonConfig databaseCommonConfig;

	/**
	 * 获取tableMeta
	 */
	@Override
	public BaseTableMeta getObject() throws Exception {
		// An unsupported dbType makes this throw, which fails creation of the bean. Otherwise a
		// new reader replaces the field on each call.
		tableMeta = DatabaseFactory.getTableMetaByDbType(dbType);
		tableMeta.setJdbcTemplate(jdbcTemplate);
		tableMeta.setCommonDao(commonDao);
		tableMeta.setDatabaseCommonConfig(databaseCommonConfig);
		return tableMeta;
	}

	/**
	 * Exact, lower-case keys only, since DatabaseFactory compares with equals.
	 */
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setCommonDao(ICommonDao<?> commonDao) {
		this.commonDao = commonDao;
	}

	public void setDatabaseCommonConfig(DatabaseCommonConfig databaseCommonConfig) {
		this.databaseCommonConfig = databaseCommonConfig;
	}

	/**
	 * MetaDataTable 接口类
	 */
	@Override
	public Class<?> getObjectType() {
		return BaseTableMeta.class;
	}

	@Override
	public boolean isSingleton() {
		// Returning true makes Spring cache the single reader from getObject and hand the same
		// instance to every user.
		return true;
	}

}
