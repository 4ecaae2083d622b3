/*
 * Holds the per-thread routing alias and database type that DynamicDataSource and DbUtil read.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 当前线程的数据源别名与数据库类型；DynamicDataSource 按别名路由，未设置时用默认数据源。
 */
public class DbContextHolder {

	/**
	 * TTL values follow tasks into TTL-wrapped pool threads, so async work keeps the caller's data
	 * source.
	 */
	private static final ThreadLocal<String> ALIAS = new TransmittableThreadLocal<>();
	private static final ThreadLocal<String> DB_TYPE = new TransmittableThreadLocal<>();

	/**
	 * 切换数据源；别名为空时恢复默认数据源。
	 */
	public static void setDataSource(String alias, String dbType) {
		// A blank alias clears both values, so the old type cannot linger after switching back to
		// the default.
		if (StringUtil.isBlank(alias)) {
			ALIAS.remove();
			DB_TYPE.remove();
			return;
		}
		ALIAS.set(alias);
		DB_TYPE.set(dbType);
	}

	/**
	 * 当前别名，null 表示默认数据源。
	 */
	public static String getDataSource() {
		return ALIAS.get();
	}

	/**
	 * 当前数据库类型，不为 null：线程上设置的类型，否则配置 db.dbType（默认 mysql）。
	 */
	public static String getDbType() {
		String dbType = DB_TYPE.get();
		// For example, with no type on the thread and db.dbType unset, the result is mysql.
		return StringUtil.isNotBlank(dbType) ? dbType : AppUtil.getProperty("db.dbType", "mysql");
	}
}
