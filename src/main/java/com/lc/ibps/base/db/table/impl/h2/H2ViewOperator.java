/*
 * Lists and creates H2 views from INFORMATION_SCHEMA.VIEWS in the current or tenant schema, then
 * fills their columns through H2TableMeta.setColumns. Each query pairs getViewSql with a name
 * condition and matching arguments, so the condition text and the arguments from nameArgs or
 * withSchema must stay in step.
 */
package com.lc.ibps.base.db.table.impl.h2;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.H2ColumnMapper;
import com.lc.ibps.base.db.table.colmap.KingbaseViewTableMapper;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.List;

/**
 * H2 视图操作：INFORMATION_SCHEMA.VIEWS，字段取自 INFORMATION_SCHEMA.COLUMNS。
 */
public class H2ViewOperator extends BaseViewOperator implements IViewOperator {

	private static final String DB_TYPE = "h2";

	@Override
	public String getDbType() {
		return DB_TYPE;
	}

	/**
	 * 当前 schema 的视图，condition 为附加条件。
	 */
	private String getViewSql(String condition) {
		// The condition is inserted between the schema filter and ORDER BY, so it must be empty or
		// start with AND.
		return StringUtil.build("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA=", H2TableMeta.getSchema(), condition,
				" ORDER BY TABLE_NAME");
	}

	/**
	 * 视图名模糊条件，参数见 nameArgs；视图名为空时不过滤。
	 */
	private static String nameLike(String viewName) {
		// A blank name adds no placeholder, and nameArgs then supplies no name argument, so only
		// the schema argument (if any) remains.
		return StringUtil.isBlank(viewName) ? "" : " AND UPPER(TABLE_NAME) LIKE ?";
	}

	/**
	 * getViewSql 与 nameLike 的参数：租户 schema（见 H2TableMeta.withSchema），视图名。
	 */
	private Object[] nameArgs(String viewName) {
		// Contains match on the cleaned, upper-cased name, e.g. "v_user" becomes "%V_USER%".
		return H2TableMeta.withSchema(StringUtil.isBlank(viewName) ? new Object[0]
				: new Object[] { StringUtil.build("%", specialName(viewName).toUpperCase(), "%") });
	}

	/**
	 * 视图定义（SELECT 语句）原样使用，只处理视图名。
	 */
	@Override
	public void createOrRep(String viewName, String sql) throws Exception {
		// Unlike the DB2 operator, the SELECT is not wrapped in parentheses.
		execute(StringUtil.build("CREATE OR REPLACE VIEW ", specialName(viewName), " AS ", sql));
	}

	@Override
	public List<String> getViews(String viewName) {
		return jdbcTemplate.queryForList(getViewSql(nameLike(viewName)), String.class, nameArgs(viewName));
	}

	@Override
	public List<String> getViews(String viewName, Page page) throws Exception {
		return getForList(getViewSql(nameLike(viewName)), page, String.class, DB_TYPE, nameArgs(viewName));
	}

	@Override
	public List<Table> getViewsByName(String viewName, Page page) throws Exception {
		List<Table> tables = getForList(getViewSql(nameLike(viewName)), page, new KingbaseViewTableMapper(), DB_TYPE, nameArgs(viewName));
		H2TableMeta.setColumns(jdbcTemplate, databaseCommonConfig, tables);
		return tables;
	}

	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		// Exact, case-insensitive match on the cleaned name; the first row is used, or an empty
		// DefaultTable when none is found.
		List<Table> tables = jdbcTemplate.query(getViewSql(" AND UPPER(TABLE_NAME)=UPPER(?)"), new KingbaseViewTableMapper(),
				H2TableMeta.withSchema(specialName(viewName)));
		H2TableMeta.setColumns(jdbcTemplate, databaseCommonConfig, tables);
		return tables.isEmpty() ? new DefaultTable() : tables.get(0);
	}

	@Override
	public String getType(String type) {
		return getGeneralType(type, "int", "numeric", "decimal", "double", "real", "float");
	}

	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column column) {
		// Delegates to H2ColumnMapper so that view columns get the same type mapping as table
		// columns.
		new H2ColumnMapper().setType(dbtype, length, precision, scale, column);
	}
}
