/*
 * Lists and creates SQL Server views. It fills a shared catalog query template with sys.views and
 * the tenant schema, then maps the rows either to plain names or to Table models whose columns are
 * loaded in a second step. getViewSql and getViewArgs must be called with the same name and fuzzy
 * flag, because the SQL gains a placeholder only when the name is not blank and the argument array
 * gains a value under the same test. Listing methods use a contains match. getViewTableModel uses
 * an exact match and returns the first hit or an empty DefaultTable.
 */
package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.SqlServerColumnMapper;
import com.lc.ibps.base.db.table.colmap.SqlServerTableMapper;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * SQLServer 视图操作：sys.views，字段与表相同取自 sys.columns。
 */
public class SQLServerViewOperator extends BaseViewOperator implements IViewOperator {

	/**
	 * 视图名；按列名读取，分页时方言多出的行号列不影响。
	 */
	private static final RowMapper<String> NAME_MAPPER = (rs, rowNum) -> rs.getString("NAME");

	@Override
	public String getDbType() {
		// The same key is passed to getForList as the database type in both paged lookups.
		return "mssql";
	}

	/**
	 * 视图查询，按名称排序；视图名为空时不过滤，fuzzy 时按名称包含查，否则按名称相等查。参数见 getViewArgs。
	 */
	private String getViewSql(String viewName, boolean fuzzy) {
		// Appending " AND ..." afterwards assumes the filled template already ends inside a WHERE
		// clause.
		String sql = String.format(SQLServerTableMeta.SQL_ALL_OBJECTS, "sys.views", SQLServerTableMeta.getSchema());
		if (StringUtil.isNotBlank(viewName)) {
			// Example: viewName "emp" with fuzzy true adds " AND o.name LIKE ?", and getViewArgs
			// binds "%emp%" after specialName.
			sql += fuzzy ? " AND o.name LIKE ?" : " AND o.name=?";
		}
		// Ordering comes after the filter so that paged results keep a stable order across pages.
		return sql + " ORDER BY o.name";
	}

	/**
	 * getViewSql 的参数（租户 schema 在前）。
	 */
	private Object[] getViewArgs(String viewName, boolean fuzzy) {
		// The blank test mirrors getViewSql, so the placeholder count and the argument count stay
		// equal; specialName is applied to the bound value just as the caller's name is processed
		// elsewhere.
		return SQLServerTableMeta.withSchema(StringUtil.isBlank(viewName) ? new Object[0]
				: new Object[] { fuzzy ? StringUtil.build("%", specialName(viewName), "%") : specialName(viewName) });
	}

	/**
	 * CREATE VIEW 须独占一个批次，先删后建（2005 没有 CREATE OR ALTER）。视图语句原样使用。
	 */
	@Override
	public void createOrRep(String viewName, String sql) throws Exception {
		// Reassigning here makes the existence check, the DROP and the CREATE all use the same
		// processed name.
		viewName = specialName(viewName);
		// The name is bound as the OBJECT_ID argument but concatenated after DROP VIEW, because an
		// object name in DDL cannot be a bind parameter; the 'V' type makes OBJECT_ID return NULL
		// for a table of that name, so only a view is dropped.
		execute(StringUtil.build("IF OBJECT_ID(?,'V') IS NOT NULL DROP VIEW ", viewName), viewName);
		// Run as a separate execute so that CREATE VIEW starts its own batch.
		execute(StringUtil.build("CREATE VIEW ", viewName, " AS ", sql));
	}

	@Override
	public List<String> getViews(String viewName) {
		// A blank name lists every view in the schema, unpaged.
		return jdbcTemplate.query(getViewSql(viewName, true), NAME_MAPPER, getViewArgs(viewName, true));
	}

	@Override
	public List<String> getViews(String viewName, Page page) throws Exception {
		return getForList(getViewSql(viewName, true), page, NAME_MAPPER, getDbType(), getViewArgs(viewName, true));
	}

	@Override
	public List<Table> getViewsByName(String viewName, Page page) throws Exception {
		List<Table> views = getForList(getViewSql(viewName, true), page, new SqlServerTableMapper(), getDbType(), getViewArgs(viewName, true));
		// Columns are filled after paging, so column queries run only for the views on the current
		// page.
		SQLServerTableMeta.setColumns(jdbcTemplate, views);
		return views;
	}

	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		List<Table> views = jdbcTemplate.query(getViewSql(viewName, false), new SqlServerTableMapper(), getViewArgs(viewName, false));
		SQLServerTableMeta.setColumns(jdbcTemplate, views);
		// A missing view yields an empty DefaultTable with a null name and no columns, not null.
		return views.isEmpty() ? new DefaultTable() : views.get(0);
	}

	@Override
	public String getType(String type) {
		// Hands the SQL Server numeric type names to the base class helper getGeneralType.
		return getGeneralType(type, "int", "decimal", "numeric", "money", "float", "real");
	}

	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column column) {
		// A new mapper is made per call; it writes the type details into the given column.
		new SqlServerColumnMapper().setType(dbtype, length, precision, scale, column);
	}
}
