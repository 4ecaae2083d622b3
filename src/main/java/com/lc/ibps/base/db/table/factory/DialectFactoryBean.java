/*
 * Spring factory bean that resolves one Dialect from the configured database type. The type is
 * mysql unless setDbType is called.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.mybatis.Dialect;

import org.springframework.beans.factory.FactoryBean;

/**
 * Dialect 工厂类
 */
public class DialectFactoryBean implements FactoryBean<Dialect> {

	/**
	 * DbType
	 */
	private String dbType = "mysql";

	/**
	 * 获取方言，不支持的 dbType 抛出异常。
	 */
	@Override
	public Dialect getObject() throws Exception {
		// Spring caches the result, because isSingleton returns true.
		return DatabaseFactory.getDialect(dbType);
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	@Override
	public Class<?> getObjectType() {
		return Dialect.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
