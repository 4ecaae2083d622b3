/*
 * Turns one DataSourceVo into a connection pool. It flattens the definition into a string-valued
 * map whose keys follow the chosen pool's property names. That map then goes to Druid's factory or
 * into a HikariConfig. Druid creation failures are wrapped in DataSourceException with the alias.
 */
package com.lc.ibps.base.datasource.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * 数据源定义服务，bean 名 dataSourceDef。Druid 开启时建 Druid 连接池，否则建 Hikari 连接池；
 * variables 作为连接池属性（所用连接池的属性名），校验语句按数据库类型取（DbConstant）；有 StatFilter bean 时
 * Druid 连接池带上它。
 */
@Component("dataSourceDef")
public class DataSourceDefService implements IDataSourceDefService {

	private final DataSourceConfig dataSourceConfig;
	@Autowired(required = false)
	private StatFilter statFilter;

	public DataSourceDefService(DataSourceConfig dataSourceConfig) {
		this.dataSourceConfig = dataSourceConfig;
	}

	@Override
	public DataSource createDataSource(DataSourceVo vo) {
		boolean druid = dataSourceConfig.isDruidEnabled();
		// The validation-query key differs between the two pools, so it is chosen once here and
		// reused below.
		String queryKey = druid ? "validationQuery" : "connectionTestQuery";
		Map<String, String> props = new HashMap<>();
		// Variables go in first, so the fixed connection fields below override any variable with
		// the same name. For example, variables {maxActive: 20} become "maxActive" → "20".
		vo.getVariables().forEach((k, v) -> props.put(k, String.valueOf(v)));
		props.put(druid ? "url" : "jdbcUrl", vo.getDriverUrl());
		props.put("driverClassName", vo.getDriverClassName());
		props.put("username", vo.getUsername());
		props.put("password", vo.getPassword());
		// A known database type replaces any configured query; for example, oracle gives SELECT 1
		// FROM DUAL. An unknown type keeps the value from variables, or null.
		props.put(queryKey, DbConstant.getValidationQuerySQL(vo.getDbType(), props.get(queryKey)));
		if (StringUtil.isNotBlank(vo.getAlias())) {
			props.put(druid ? "name" : "poolName", vo.getAlias());
		}
		// Null values, such as a missing username or alias-less name, are dropped because
		// Properties, being a Hashtable, rejects null values in putAll.
		props.values().removeIf(v -> v == null);
		if (druid) {
			try {
				DruidDataSource dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(props);
				if (statFilter != null) {
					// The shared StatFilter bean is attached after creation, so every Druid pool
					// built here reports to the same statistics.
					dataSource.getProxyFilters().add(statFilter);
				}
				return dataSource;
			} catch (Exception e) {
				throw new DataSourceException(vo.getAlias() + " 数据源创建失败", e);
			}
		}
		Properties properties = new Properties();
		properties.putAll(props);
		HikariDataSource dataSource = new HikariDataSource();
		// HikariConfig applies each key through its matching setter, so variables must use Hikari
		// property names on this path.
		new HikariConfig(properties).copyStateTo(dataSource);
		return dataSource;
	}
}
