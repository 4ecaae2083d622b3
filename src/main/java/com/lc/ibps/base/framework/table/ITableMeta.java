/*
 * Read-only metadata lookups for one database type. Overloads with an alias take an extra alias
 * argument, and list overloads accept several table names at once. The paged model lookup can skip
 * column loading through needColumn.
 */
package com.lc.ibps.base.framework.table;

import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

/**
 * 表元数据。
 */
public interface ITableMeta extends IDbType {

	/** 当前库是否没有表 */
	boolean isEmpty();

	Table getTableByName(String tableName);

	Table getTableByName(String alias, String tableName);

	List<Column> getColumnsByTableName(String tableName);

	List<Column> getColumnsByTableName(String alias, String tableName);

	/** 按名称模糊查找表，键为表名，值为注释 */
	Map<String, String> getTablesByName(String tableName);

	Map<String, String> getTablesByName(List<String> tableNames);

	List<Table> findTablesByName(List<String> tableNames);

	List<Table> getTableModelByName(String tableName);

	/** page 不为空时返回 PageList */
	List<Table> getTableModelByName(boolean needColumn, String tableName, Page page);

	String getColumnType(Column column);

	boolean isTableExist(String tableName);

	List<String> getPKColumns(String tableName);

	Map<String, List<String>> getPKColumns(List<String> tableNames);
}
