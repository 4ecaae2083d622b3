/*
 * Lists and creates MySQL views from information_schema for the current database, or for a tenant
 * schema passed as the first argument. View rows become tables named and commented by the view
 * name, and setColumns then fetches every listed view's columns in one query and groups them by
 * table name. getViewSql and getViewArgs are built from the same name and fuzzy flag so the
 * placeholders and arguments line up. setType maps MySQL type names onto the generic column types.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.MySQLColumnMap;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;

/**
 * MySQL 视图操作：information_schema.VIEWS / COLUMNS。
 */
public class MySQLViewOperator extends BaseViewOperator implements IViewOperator {
	private static final String DB_TYPE = "mysql";

	/**
	 * %s is filled with the schema SQL from getSchema.
	 */
	private static final String sqlAllView = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA=%s";

	/**
	 * 视图字段，列与 MySQLColumnMap 读取的一致；先填 schema，再填视图名的 ? 占位符。
	 */
	private static final String SQL_GET_COLUMNS_BATCH = "SELECT TABLE_NAME,COLUMN_NAME,IS_NULLABLE,DATA_TYPE,CHARACTER_MAXIMUM_LENGTH LENGTH,"
			+ "NUMERIC_PRECISION PRECISIONS,NUMERIC_SCALE SCALE,COLUMN_KEY,COLUMN_COMMENT,COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS "
			+ "WHERE TABLE_SCHEMA=%s AND TABLE_NAME IN (%s) ORDER BY TABLE_NAME,ORDINAL_POSITION";

	/**
	 * 视图名（注释同名）
	 */
	private static final RowMapper<Table> VIEW_MAPPER = (rs, rowNum) -> {
		Table table = new DefaultTable();
		table.setName(rs.getString("TABLE_NAME"));
		// The view name doubles as the comment, since no comment is read from the catalog.
		table.setComment(table.getName());
		return table;
	};

	@Override
	public String getDbType() {
		return DB_TYPE;
	}

	@Override
	public void createOrRep(String viewName, String sql) throws Exception {
		// 只处理视图名，视图语句原样使用
		execute(StringUtil.build("CREATE OR REPLACE VIEW ", specialName(viewName), " AS ", sql));
	}

	@Override
	public List<String> getViews(String viewName) {
		// fuzzy is true, so a non-blank name is a contains match.
		return jdbcTemplate.queryForList(getViewSql(viewName, true), String.class, getViewArgs(viewName, true));
	}

	@Override
	public List<String> getViews(String viewName, Page page) throws Exception {
		return getForList(getViewSql(viewName, true), page, String.class, DB_TYPE, getViewArgs(viewName, true));
	}

	@Override
	public List<Table> getViewsByName(String viewName, Page page) throws Exception {
		return setColumns(getForList(getViewSql(viewName, true), page, VIEW_MAPPER, DB_TYPE, getViewArgs(viewName, true)));
	}

	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		// fuzzy is false, so the name must match exactly; the first row is used, or an empty
		// DefaultTable when there is none.
		List<Table> views = setColumns(jdbcTemplate.query(getViewSql(viewName, false), VIEW_MAPPER, getViewArgs(viewName, false)));
		return views.isEmpty() ? new DefaultTable() : views.get(0);
	}

	/**
	 * 当前库的视图，按名称排序；视图名不为空时 fuzzy 为包含匹配，否则为等于。参数见 getViewArgs。
	 */
	private String getViewSql(String viewName, boolean fuzzy) {
		String sql = String.format(sqlAllView, getSchema());
		if (StringUtil.isNotBlank(viewName)) {
			// Unlike the H2 and DB2 operators, there is no UPPER here; names are compared as the
			// catalog's collation compares them.
			sql += fuzzy ? " AND TABLE_NAME LIKE ?" : " AND TABLE_NAME = ?";
		}
		return StringUtil.build(sql, " ORDER BY TABLE_NAME");
	}

	/**
	 * getViewSql 的参数（租户 schema 在前，见 getSchema）。
	 */
	private Object[] getViewArgs(String viewName, boolean fuzzy) {
		return BaseTableMeta.schemaArgs(UnaryOperator.identity(), StringUtil.isBlank(viewName) ? new Object[0]
				: new Object[] { fuzzy ? StringUtil.build("%", specialName(viewName), "%") : specialName(viewName) });
	}

	/**
	 * 批量读取视图字段，设置到各视图上（列表原样返回）。
	 */
	private List<Table> setColumns(List<Table> views) {
		// An empty list returns at once, which avoids running a query with an empty IN ().
		if (views.isEmpty()) {
			return views;
		}
		// Example: three views give "IN (?,?,?)".
		String sql = String.format(SQL_GET_COLUMNS_BATCH, getSchema(), String.join(",", Collections.nCopies(views.size(), "?")));
		Object[] names = views.stream().map(Table::getName).toArray();
		// The names go through schemaArgs so the tenant schema, when used, fills the first
		// placeholder ahead of the IN list.
		Map<String, List<Column>> columns = jdbcTemplate.query(sql, new MySQLColumnMap(Collections.emptyList()),
				BaseTableMeta.schemaArgs(UnaryOperator.identity(), names))
				.stream().collect(Collectors.groupingBy(Column::getTableName));
		for (Table view : views) {
			// A view with no column rows keeps the column list it already had.
			view.setColumnList(columns.getOrDefault(view.getName(), view.getColumnList()));
		}
		return views;
	}

	/**
	 * 默认 DATABASE()；启用租户且取到租户schema时为参数 ?，其值（租户schema）放在参数最前。
	 */
	private String getSchema() {
		return BaseTableMeta.schemaSql("DATABASE()");
	}

	@Override
	public String getType(String type) {
		return getGeneralType(type, "int", "decimal", "numeric", "double", "float");
	}

	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column column) {
		// A blank type leaves the column unchanged.
		if (StringUtil.isBlank(dbtype)) {
			return;
		}
		dbtype = dbtype.toLowerCase();
		// Any type ending in text or blob, e.g. "mediumtext" or "longblob", becomes clob with a
		// character length of 65535.
		if (dbtype.endsWith("text") || dbtype.endsWith("blob")) {
			column.setColumnType("clob");
			column.setCharLen(65535);
			return;
		}
		String type = getType(dbtype);
		column.setColumnType(type);
		if ("number".equals(type)) {
			// The integer digits are precision minus scale, e.g. precision 10 and scale 2 give
			// intLen 8 and decimalLen 2.
			column.setIntLen(precision - scale);
			column.setDecimalLen(scale);
		} else if ("varchar".equals(type)) {
			// Only varchar gets a length; other mapped types get just the type name.
			column.setCharLen(length);
		}
	}
}
