/*
 * Lists, creates and describes the current Oscar user's views. View names are uppercased with
 * OscarTableMeta.upperName, and view fields are loaded with OscarTableMeta.fillColumns, the same
 * batch query used for tables. getViewsSql and getViewsArgs must receive the same viewName, so
 * that the optional ? and its single value appear together.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.OracleViewNameMapper;
import com.lc.ibps.base.db.table.colmap.OracleViewTableMapper;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.List;

/**
 * 神通（Oscar）视图操作：当前用户的视图（USER_VIEWS），字段与表字段同一查询。
 */
public class OscarViewOperator extends BaseViewOperator implements IViewOperator {

	private static final String DB_TYPE = "oscar";

	private static final String SQL_ALL_VIEWS = "SELECT VIEW_NAME FROM USER_VIEWS";

	@Override
	public String getDbType() {
		return DB_TYPE;
	}

	/**
	 * 视图体原样写入（不做特殊字符过滤），视图名处理后转大写。
	 */
	@Override
	public void createOrRep(String viewName, String sql) throws Exception {
		execute(StringUtil.build("CREATE OR REPLACE VIEW ", OscarTableMeta.upperName(databaseCommonConfig, viewName), " AS ", sql));
	}

	@Override
	public List<String> getViews(String viewName) throws SQLException {
		return jdbcTemplate.queryForList(getViewsSql(viewName), String.class, getViewsArgs(viewName));
	}

	@Override
	public List<String> getViews(String viewName, Page page) throws SQLException, Exception {
		// Uses the same SQL and arguments as the unpaged form, with page and DB_TYPE handed to
		// getForList.
		return getForList(getViewsSql(viewName), page, String.class, DB_TYPE, getViewsArgs(viewName));
	}

	@Override
	public List<Table> getViewsByName(String viewName, Page page) throws Exception {
		// Fields are added after paging, so only the views on the returned page are queried.
		List<Table> views = getForList(getViewsSql(viewName), page, new OracleViewTableMapper(), DB_TYPE, getViewsArgs(viewName));
		OscarTableMeta.fillColumns(jdbcTemplate, databaseCommonConfig, views);
		return views;
	}

	/**
	 * 名称以 viewName 开头的视图（不分大小写），参数见 getViewsArgs。
	 */
	private static String getViewsSql(String viewName) {
		// A blank name lists every view with no WHERE clause, and getViewsArgs then supplies no
		// arguments.
		return StringUtil.isBlank(viewName) ? SQL_ALL_VIEWS : SQL_ALL_VIEWS + " WHERE VIEW_NAME LIKE ?";
	}

	/**
	 * getViewsSql 的参数。
	 */
	private Object[] getViewsArgs(String viewName) {
		// Prefix match: the processed, uppercased name followed by %.
		return StringUtil.isBlank(viewName) ? new Object[0] : new Object[] { OscarTableMeta.upperName(databaseCommonConfig, viewName) + "%" };
	}

	/**
	 * 视图不存在时返回空的表模型。
	 */
	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		// Matches the uppercased name exactly rather than as a prefix.
		List<Table> views = jdbcTemplate.query(SQL_ALL_VIEWS + " WHERE VIEW_NAME = ?", new OracleViewNameMapper(),
				OscarTableMeta.upperName(databaseCommonConfig, viewName));
		OscarTableMeta.fillColumns(jdbcTemplate, databaseCommonConfig, views);
		return views.isEmpty() ? new DefaultTable() : views.get(0);
	}

	@Override
	public String getType(String type) {
		return getGeneralType(type, "num", "int", "dec", "float", "double", "real");
	}

	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column column) {
	}
}
