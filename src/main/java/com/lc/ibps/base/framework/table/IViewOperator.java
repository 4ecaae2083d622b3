/*
 * View DDL and listing. In the SQL Server implementation shown, name lookups are contains matches,
 * Page enables paging, and getViewsByName also loads each view's columns.
 */
package com.lc.ibps.base.framework.table;

import java.sql.SQLException;
import java.util.List;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

/**
 * 视图操作。
 */
public interface IViewOperator extends IDbType {

	/** 创建或替换视图 */
	void createOrRep(String viewName, String sql) throws Exception;

	List<String> getViews(String viewName) throws SQLException;

	List<String> getViews(String viewName, Page page) throws SQLException, Exception;

	List<Table> getViewsByName(String viewName, Page page) throws Exception;

	/** 数据库字段类型转为通用类型 */
	String getType(String type);

	/**
	 * Writes the type details derived from the raw type, length, precision and scale into the
	 * given column.
	 */
	void setType(String dbtype, int length, int precision, int scale, Column column);
}
