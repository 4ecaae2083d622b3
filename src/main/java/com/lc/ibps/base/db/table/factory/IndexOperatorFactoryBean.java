/*
 * Spring FactoryBean that builds the index operator for the configured dbType (default "mysql")
 * through DatabaseFactory.getIndexOperator. It then pushes the JdbcTemplate, common DAO, dialect
 * and shared config into the result. getObject reads the fields as they stand, so the setters must
 * run first; any dependency never set is passed on as null.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IIndexOperator;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 索引接口工厂类
 */
public class IndexOperatorFactoryBean implements FactoryBean<IIndexOperator>{
	/**
	 * indexOperator
	 */
	private IIndexOperator indexOperator;
	/**
	 * dbType
	 */
	private String dbType="mysql";
	/**
	 * jdbc
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * 间接dao
	 */
	private ICommonDao<?> commonDao;
	
	private Dialect dialect;
	
	private DatabaseCommonConfig databaseCommonConfig;
	
	@Override
	public IIndexOperator getObject() throws Exception {
		// Each call builds a fresh operator and overwrites the field. Because isSingleton returns
		// true, Spring caches the object instead of asking again.
		indexOperator =DatabaseFactory.getIndexOperator(dbType);
		indexOperator.setJdbcTemplate(jdbcTemplate);
		indexOperator.setCommonDao(commonDao);
		indexOperator.setDialect(dialect);
		indexOperator.setDatabaseCommonConfig(databaseCommonConfig);
		return indexOperator;
		
	}

	
	/**
	 * The value must be one of DatabaseFactory's keys, e.g. "oracle" or "mssql"; any other value
	 * makes getObject throw.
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
	
	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}



	public void setDatabaseCommonConfig(
			DatabaseCommonConfig databaseCommonConfig) {
		this.databaseCommonConfig = databaseCommonConfig;
	}



	@Override
	public Class<?> getObjectType() {
		return IIndexOperator.class;
	}

	@Override
	public boolean isSingleton() {
		// With true, every injection point in the context shares the one index operator built by
		// getObject.
		return true;
	}

}
