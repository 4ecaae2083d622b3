package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;

/**
 * 索引操作基类
 *
 */
public abstract class BaseIndexOperator extends BaseDbType implements IIndexOperator {

	/**
	 * 获取表元数据
	 *
	 * @return
	 */
	protected ITableMeta getTableMeta() {
		return AppUtil.getBean(ITableMeta.class);
	}

	/**
	 * 执行操作（租户下改写SQL，并在租户的数据源上执行）
	 *
	 * @param sql
	 */
	protected void execute(String sql) {
		TenantSqlUtil.execute(jdbcTemplate, sql, getDbType());
	}
}
