package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.List;

/**
 * 表元数据基类
 *
 */
public abstract class BaseTableMeta extends BaseDbType implements ITableMeta {

	/**
	 * 按数据源别名取表；默认忽略别名，取当前数据源的表。
	 */
	@Override
	public Table getTableByName(String alias, String tableName) {
		return getTableByName(tableName);
	}

	/**
	 * 按数据源别名取表字段；默认忽略别名，取当前数据源的字段。
	 */
	@Override
	public List<Column> getColumnsByTableName(String alias, String tableName) {
		return getColumnsByTableName(tableName);
	}
}
