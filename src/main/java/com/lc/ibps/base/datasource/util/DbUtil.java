/*
 * Reports the database type and schema of a data source found by alias. A type lookup with a blank
 * alias returns the thread's configured type without touching the database. Otherwise getInfo
 * opens one connection per pool, reads the type from the connection URL along with the schema, and
 * caches both against the pool object.
 */
package com.lc.ibps.base.datasource.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.exception.DataSourceException;

/**
 * 数据库类型与 schema。类型取值：mysql、postgres、oracle、dm、kingbase、mssql、db2、h2、oscar。
 */
public class DbUtil {

	/** 每个数据源的 [类型, schema]，首次用到时连库读取 */
	private static final Cache<DataSource, String[]> INFOS = CacheBuilder.newBuilder().weakKeys().build();

	/**
	 * 当前线程的数据库类型。
	 */
	public static String getCurDBtype() {
		return DbContextHolder.getDbType();
	}

	/**
	 * 别名对应数据源的类型（按 JDBC URL）；别名为空时为当前类型。
	 */
	public static String getDBtypeByAliases(String alias) {
		if (StringUtil.isBlank(alias)) {
			return DbContextHolder.getDbType();
		}
		// Here the type comes from the live connection URL, not from the thread's dbType.
		return getInfo(alias)[0];
	}

	/**
	 * 别名对应数据源连接的当前 schema（无 schema 概念的库取 catalog）；别名为空时为当前线程的数据源。
	 */
	public static String getDBSchemaByAlias(String alias) {
		// If the thread has no alias either, null reaches getDataSourceByAlias and the default
		// pool is used.
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		return getInfo(alias)[1];
	}

	private static String[] getInfo(String alias) {
		DataSource dataSource = DataSourceUtil.getDataSourceByAlias(alias);
		if (dataSource == null) {
			throw new DataSourceException(alias + " 此数据源无效，请检查配置");
		}
		// Weak keys are compared by identity, so a pool replaced through addDataSource gets a
		// fresh lookup, and pools no longer referenced drop out.
		String[] info = INFOS.getIfPresent(dataSource);
		if (info == null) {
			// try-with-resources hands the connection back right after reading.
			try (Connection connection = dataSource.getConnection()) {
				String schema = connection.getSchema();
				// Drivers that report no schema fall back to the catalog name.
				if (StringUtil.isBlank(schema)) {
					schema = connection.getCatalog();
				}
				info = new String[] { DbConstant.getDbTypeByUrl(connection.getMetaData().getURL()), schema };
			} catch (SQLException e) {
				throw new DataSourceException(alias + " 此数据源无效，请检查配置", e);
			}
			INFOS.put(dataSource, info);
		}
		return info;
	}
}
