/*
 * Spring FactoryBean that builds the table operator for dbType (default "mysql") through
 * DatabaseFactory.getTableOperator. It wires in the JdbcTemplate, common DAO, an index operator,
 * the dialect and the shared config. The index operator is set through a cast to BaseTableOperator
 * rather than through ITableOperator. All setters must run before getObject, which copies whatever
 * the fields hold at that moment, nulls included.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableOperator;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 通过属性字段配置数据库类型，产生相应ITableOperator对象
 */
public class TableOperatorFactoryBean implements FactoryBean<ITableOperator> {
	/**
	 * dbType  
	 */
	private String dbType = "mysql";

	/**
	 * 公用ITableOperator引用
	 */
	private ITableOperator tableOperator;

	/**
	 * jdbcTemplate
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * 间接dao
	 */
	private ICommonDao<?> commonDao;

	/**
	 * 索引
	 */
	private IIndexOperator indexOperator;

	/**
	 * database
	 */
	private Dialect dialect;
	
	private DatabaseCommonConfig databaseCommonConfig;

	/**
	 * 构建table
	 */
	@Override
	public ITableOperator getObject() throws Exception {
		// An unknown dbType throws here, before any dependency is set.
		tableOperator = DatabaseFactory.getTableOperator(dbType);
		tableOperator.setJdbcTemplate(jdbcTemplate);
		// The next step casts to BaseTableOperator to reach setIndexOperator, so getObject throws
		// ClassCastException if the returned operator does not extend that class.
		tableOperator.setCommonDao(commonDao);
		((BaseTableOperator)tableOperator).setIndexOperator(indexOperator);
		tableOperator.setDialect(dialect);
		tableOperator.setDatabaseCommonConfig(databaseCommonConfig);
		return tableOperator;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setCommonDao(ICommonDao<?> commonDao) {
		this.commonDao = commonDao;
	}

	/**
	 * The index operator is given to the table operator only through that cast in getObject; if it
	 * is never set, the table operator receives null.
	 */
	public void setIndexOperator(IIndexOperator indexOperator) {
		this.indexOperator = indexOperator;
	}

	/**
	 * The dialect is passed on unchanged and is not derived from dbType, so the two must be
	 * configured to agree.
	 */
	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}
	
	public void setDatabaseCommonConfig(DatabaseCommonConfig databaseCommonConfig) {
		this.databaseCommonConfig = databaseCommonConfig;
	}

	/**
	 * 获取类型
	 */
	@Override
	public Class<?> getObjectType() {
		return ITableOperator.class;
	}

	@Override
	public boolean isSingleton() {
		// Returning true makes Spring keep the one table operator built by getObject rather than
		// request a new one per use.
		return true;
	}

}
