/*
 * Lists and creates DB2 views. Names come from SYSCAT.VIEWS in the schema given by
 * DB2TableMeta.getSchema, and DB2TableMeta.setColumns fills in the column lists afterwards.
 * getViewSql and getViewArgs are built from the same view name, so the schema argument added by
 * withSchema and the optional LIKE pattern line up with the placeholders.
 */
package com.lc.ibps.base.db.table.impl.db2;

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
 * DB2 视图操作：SYSCAT.VIEWS，按当前 schema 过滤；视图字段取自 SYSCAT.COLUMNS。
 */
public class DB2ViewOperator extends BaseViewOperator implements IViewOperator {

	/**
	 * VIEWNAME is aliased VIEW_NAME so the Oracle view mappers can read the rows; %s is filled
	 * with the schema SQL from DB2TableMeta.getSchema.
	 */
	private static final String SQL_VIEWS = "SELECT VIEWNAME VIEW_NAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA = %s";

	private static final String DB_TYPE = "db2";

	@Override
	public String getDbType() {
		return DB_TYPE;
	}

	/**
	 * CREATE OR REPLACE VIEW（DB2 10.5 起）；视图SQL原样使用。
	 */
	@Override
	public void createOrRep(String viewName, String sql) throws Exception {
		// The view SQL is wrapped in parentheses after AS.
		execute(StringUtil.build("CREATE OR REPLACE VIEW ", specialName(viewName), " AS (", sql, ")"));
	}

	@Override
	public List<String> getViews(String viewName) throws SQLException {
		// The "%" wildcard makes this a prefix match: "abc" becomes the pattern "ABC%".
		return jdbcTemplate.queryForList(getViewSql(viewName), String.class, getViewArgs(viewName, "%"));
	}

	@Override
	public List<String> getViews(String viewName, Page page) throws Exception {
		return getForList(getViewSql(viewName), page, String.class, DB_TYPE, getViewArgs(viewName, "%"));
	}

	@Override
	public List<Table> getViewsByName(String viewName, Page page) throws Exception {
		List<Table> views = getForList(getViewSql(viewName), page, new OracleViewTableMapper(), DB_TYPE, getViewArgs(viewName, "%"));
		DB2TableMeta.setColumns(jdbcTemplate, views);
		return views;
	}

	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		// An empty wildcard turns LIKE into an exact match on the upper-cased name; the first row
		// is used, and an empty DefaultTable is returned when nothing matches.
		List<Table> views = jdbcTemplate.query(getViewSql(viewName), new OracleViewNameMapper(), getViewArgs(viewName, ""));
		DB2TableMeta.setColumns(jdbcTemplate, views);
		return views.isEmpty() ? new DefaultTable() : views.get(0);
	}

	/**
	 * 当前 schema 的视图；视图名不为空时按 LIKE 匹配，参数见 getViewArgs。
	 */
	private String getViewSql(String viewName) {
		String sql = String.format(SQL_VIEWS, DB2TableMeta.getSchema());
		// With a blank name there is no LIKE placeholder, and getViewArgs then supplies no name
		// argument either.
		return StringUtil.isBlank(viewName) ? sql : sql + " AND VIEWNAME LIKE ?";
	}

	/**
	 * getViewSql 的参数：租户 schema（见 DB2TableMeta.withSchema），名称（大写）+wildcard。
	 */
	private Object[] getViewArgs(String viewName, String wildcard) {
		// The name is cleaned by specialName, then upper-cased, then the wildcard is appended,
		// e.g. "order" with "%" gives "ORDER%".
		return DB2TableMeta.withSchema(StringUtil.isBlank(viewName) ? new Object[0] : new Object[] { specialName(viewName).toUpperCase() + wildcard });
	}

	@Override
	public String getType(String type) {
		return getGeneralType(type, "int", "dec", "num", "double", "real");
	}

	/**
	 * 字段类型已由字段映射设置，这里不处理。
	 */
	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column column) {
	}
}
