/*
 * Looks up a pool by alias in the DynamicDataSource bean, bypassing the thread's routing.
 */
package com.lc.ibps.base.datasource.dynamic;

import javax.sql.DataSource;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 按别名取 DynamicDataSource 中登记的数据源。
 */
public class DataSourceUtil {

	/**
	 * 别名为空时返回默认数据源；未登记的别名返回 null。
	 */
	public static DataSource getDataSourceByAlias(String alias) {
		DynamicDataSource dynamicDataSource = AppUtil.getBean(DynamicDataSource.class);
		if (StringUtil.isBlank(alias)) {
			return dynamicDataSource.getResolvedDefaultDataSource();
		}
		// Reads the map resolved at the last afterPropertiesSet, so a pool becomes visible here
		// once addDataSource has returned.
		return dynamicDataSource.getResolvedDataSources().get(alias);
	}
}
