/*
 * Routes each getConnection to a registered pool by the thread's alias. The constructor builds the
 * default pool from Spring's datasource properties. Further pools are registered at run time with
 * addDataSource, which rebuilds Spring's resolved lookup map each time.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * 动态数据源：按 DbContextHolder 的别名路由到已登记的数据源，无别名时用默认数据源；
 * 别名未登记时报错，不悄悄落到默认库。TenantContext.ignoreOne 期间一律用默认数据源。
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	/**
	 * Master copy of the registered pools; setTargetDataSources always receives a fresh copy of
	 * it.
	 */
	private final Map<Object, Object> targets = new HashMap<>();

	/**
	 * 默认数据源按 spring.datasource.* 配置（url、username、password、driver-class-name）创建。
	 */
	public DynamicDataSource(DataSourceProperties properties, IDataSourceDefService dataSourceDefService) {
		DataSourceVo vo = new DataSourceVo();
		vo.setDriverUrl(properties.determineUrl());
		vo.setDriverClassName(properties.determineDriverClassName());
		vo.setUsername(properties.determineUsername());
		vo.setPassword(properties.determinePassword());
		vo.setDbType(DbConstant.getDbTypeByUrl(vo.getDriverUrl()));
		vo.setIsDefault(true);
		setDefaultTargetDataSource(dataSourceDefService.createDataSource(vo));
		// An empty map is still required here, because afterPropertiesSet throws if target data
		// sources were never set.
		setTargetDataSources(new HashMap<>(targets));
		// With lenient fallback off, a non-null key missing from the map raises
		// IllegalStateException, while a null key still uses the default pool.
		setLenientFallback(false);
		// Resolves the targets into the lookup map now, so routing works as soon as construction
		// ends.
		afterPropertiesSet();
	}

	/**
	 * 登记（或替换）一个数据源，之后即可按该别名路由。
	 */
	public synchronized void addDataSource(String alias, DataSource dataSource) {
		targets.put(alias, dataSource);
		// Passing a copy keeps later puts away from the map Spring holds. synchronized stops
		// concurrent registrations from losing each other.
		setTargetDataSources(new HashMap<>(targets));
		afterPropertiesSet();
	}

	@Override
	protected Object determineCurrentLookupKey() {
		// A null key routes to the default pool, whatever alias the thread has set.
		if (TenantContext.isIgnoreOne()) {
			return null;
		}
		return DbContextHolder.getDataSource();
	}
}
