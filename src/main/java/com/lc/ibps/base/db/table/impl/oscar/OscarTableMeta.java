/*
 * Reads table, column and primary-key metadata for the current Oscar user from the Oracle-style
 * dictionary views, and maps the rows with the Oracle mappers. Every name goes through upperName
 * before it is bound, because the queries compare against UPPER(TABLE_NAME) and unquoted names are
 * stored in upper case. Lists of names become IN lists built by placeholders, which fills a params
 * list that is then passed as the query arguments, so the placeholder text and the values stay in
 * step. fillColumns, upperName and quote are static so the Oscar view and table operators can
 * share them.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.OracleColumnMap;
import com.lc.ibps.base.db.table.colmap.OraclePKMap;
import com.lc.ibps.base.db.table.colmap.OraclePKMapper;
import com.lc.ibps.base.db.table.colmap.OracleTableMapper;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 神通（Oscar）的表元数据：读 Oracle 兼容的数据字典中当前用户的表，条件值以 JDBC 参数传入。
 */
public class OscarTableMeta extends BaseTableMeta {

	/**
	 * 当前用户的表及注释（无注释取表名）。
	 */
	private static final String SQL_ALL_TABLES = "SELECT TABLE_NAME, COALESCE(COMMENTS, TABLE_NAME) COMMENTS FROM ALL_TAB_COMMENTS"
			+ " WHERE OWNER = USER AND TABLE_TYPE = 'TABLE'";

	/**
	 * 按表名取表，%s 为表名参数。
	 */
	private static final String SQL_TABLES_IN = SQL_ALL_TABLES + " AND UPPER(TABLE_NAME) IN (%s)";

	/**
	 * 主键字段，%s 为表名参数。
	 */
	private static final String SQL_PK = "SELECT COLS.TABLE_NAME, COLS.COLUMN_NAME FROM USER_CONSTRAINTS CONS"
			+ " JOIN USER_CONS_COLUMNS COLS ON CONS.CONSTRAINT_NAME = COLS.CONSTRAINT_NAME"
			+ " WHERE CONS.CONSTRAINT_TYPE = 'P' AND UPPER(COLS.TABLE_NAME) IN (%s)";

	/**
	 * 表（视图）字段及主键、外键、索引标志，列名与 OracleColumnMap 一致；%s 为表名参数。
	 */
	private static final String SQL_COLUMNS = "SELECT A.TABLE_NAME, A.COLUMN_NAME NAME, A.DATA_TYPE TYPENAME, A.DATA_LENGTH LENGTH,"
			+ " A.DATA_PRECISION PRECISION, A.DATA_SCALE SCALE, A.DATA_DEFAULT, A.NULLABLE, COALESCE(B.COMMENTS, A.COLUMN_NAME) DESCRIPTION,"
			+ " (SELECT COUNT(*) FROM USER_CONSTRAINTS C JOIN USER_CONS_COLUMNS CC ON C.CONSTRAINT_NAME = CC.CONSTRAINT_NAME"
			+ " WHERE C.CONSTRAINT_TYPE = 'P' AND CC.TABLE_NAME = A.TABLE_NAME AND CC.COLUMN_NAME = A.COLUMN_NAME) IS_PK,"
			+ " (SELECT COUNT(*) FROM USER_CONSTRAINTS C JOIN USER_CONS_COLUMNS CC ON C.CONSTRAINT_NAME = CC.CONSTRAINT_NAME"
			+ " WHERE C.CONSTRAINT_TYPE = 'R' AND CC.TABLE_NAME = A.TABLE_NAME AND CC.COLUMN_NAME = A.COLUMN_NAME) IS_FK,"
			+ " (SELECT COUNT(*) FROM USER_IND_COLUMNS IC WHERE IC.TABLE_NAME = A.TABLE_NAME AND IC.COLUMN_NAME = A.COLUMN_NAME) IS_IDX"
			+ " FROM USER_TAB_COLUMNS A LEFT JOIN ALL_COL_COMMENTS B"
			+ " ON B.OWNER = USER AND B.TABLE_NAME = A.TABLE_NAME AND B.COLUMN_NAME = A.COLUMN_NAME"
			+ " WHERE UPPER(A.TABLE_NAME) IN (%s) ORDER BY A.TABLE_NAME, A.COLUMN_ID";

	@Override
	public String getDbType() {
		return "oscar";
	}

	@Override
	public boolean isEmpty() {
		// Empty means the current user owns no table of type TABLE; the whole list is read just to
		// test for this.
		return jdbcTemplate.query(SQL_ALL_TABLES, new OracleTableMapper()).isEmpty();
	}

	@Override
	public Map<String, String> getTablesByName(String tableName) {
		// A blank name matches every table with "%"; otherwise the processed, uppercased name is
		// wrapped in % for a contains match.
		String like = StringUtil.isBlank(tableName) ? "%" : StringUtil.build("%", upperName(databaseCommonConfig, tableName), "%");
		return toMap(jdbcTemplate.query(SQL_ALL_TABLES + " AND UPPER(TABLE_NAME) LIKE ?", new OracleTableMapper(), like));
	}

	@Override
	public Map<String, String> getTablesByName(List<String> tableNames) {
		return toMap(findTables(tableNames));
	}

	@Override
	public List<Table> findTablesByName(List<String> tableNames) {
		List<Table> tables = findTables(tableNames);
		fillColumns(jdbcTemplate, databaseCommonConfig, tables);
		return tables;
	}

	/**
	 * Reads only names and comments; findTablesByName adds the fields afterwards with fillColumns.
	 */
	private List<Table> findTables(List<String> tableNames) {
		List<Object> params = new ArrayList<>();
		String sql = String.format(SQL_TABLES_IN, placeholders(tableNames, params, name -> upperName(databaseCommonConfig, name)));
		return jdbcTemplate.query(sql, new OracleTableMapper(), params.toArray());
	}

	/**
	 * 表不存在时返回以表名（大写）为名称与注释、无字段的表。
	 */
	@Override
	public Table getTableByName(String tableName) {
		// The one-name list goes through the same batch path as findTablesByName, so a table that
		// is found comes back with its fields.
		return firstOrNamed(findTablesByName(Collections.singletonList(tableName)), upperName(databaseCommonConfig, tableName));
	}

	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		// The %s slot takes a single ? here, bound to the uppercased name; rows come back in
		// column position order.
		return jdbcTemplate.query(String.format(SQL_COLUMNS, "?"), new OracleColumnMap(), upperName(databaseCommonConfig, tableName));
	}

	/**
	 * 一次查询取出各表（视图）的字段，按表名（不分大小写）放入各表；视图操作也用它。
	 */
	static void fillColumns(JdbcTemplate jdbcTemplate, DatabaseCommonConfig config, List<Table> tables) {
		// An empty list would produce IN () with no values, which is not valid SQL, so nothing is
		// queried.
		if (tables.isEmpty()) {
			return;
		}
		List<String> names = tables.stream().map(Table::getName).collect(Collectors.toList());
		List<Object> params = new ArrayList<>();
		String sql = String.format(SQL_COLUMNS, placeholders(names, params, name -> upperName(config, name)));
		// Rows for all tables come back in one result, ordered by table and then by column
		// position.
		setColumns(tables, jdbcTemplate.query(sql, new OracleColumnMap(), params.toArray()), true);
	}

	/**
	 * 按名称模糊查表，page 不为空时分页并返回 PageList。
	 */
	@Override
	public List<Table> getTableModelByName(boolean needColumn, String tableName, Page page) {
		StringBuilder sql = new StringBuilder(SQL_ALL_TABLES);
		List<Object> params = new ArrayList<>();
		if (StringUtil.isNotBlank(tableName)) {
			sql.append(" AND UPPER(TABLE_NAME) LIKE ?");
			params.add(StringUtil.build("%", upperName(databaseCommonConfig, tableName), "%"));
		}
		// 租户按表隔离时，只列出公共前缀与租户编码开头的表
		Map<String, Object> tenant = getTableTenant();
		if (tenant != null) {
			sql.append(" AND (UPPER(TABLE_NAME) LIKE 'IBPS_%' OR UPPER(TABLE_NAME) LIKE 'ACT_%' OR UPPER(TABLE_NAME) LIKE 'DEMO_%'")
					.append(" OR UPPER(TABLE_NAME) LIKE ?)");
			// The tenant code is uppercased to match UPPER(TABLE_NAME); a code "t01" gives the
			// pattern "T01_%".
			params.add(tenant.get("code").toString().toUpperCase() + "_%");
		}
		// The params list carries the optional name pattern first and the tenant pattern second,
		// which is the order of the ? marks in the SQL.
		List<Table> tables = queryTables(sql.toString(), page, new OracleTableMapper(), params.toArray());
		if (needColumn) {
			// Fields are read only for the tables queryTables returned, which is a single page
			// when page is given.
			fillColumns(jdbcTemplate, databaseCommonConfig, tables);
		}
		return tables;
	}

	@Override
	public List<String> getPKColumns(String tableName) {
		return jdbcTemplate.query(String.format(SQL_PK, "?"), new OraclePKMapper(), upperName(databaseCommonConfig, tableName));
	}

	/**
	 * 表名（库中的写法）到其主键字段。
	 */
	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		List<Object> params = new ArrayList<>();
		String sql = String.format(SQL_PK, placeholders(tableNames, params, name -> upperName(databaseCommonConfig, name)));
		// Rows hold table and column pairs, and groupPKColumns collects them into one list per
		// table.
		return groupPKColumns(jdbcTemplate.query(sql, new OraclePKMap(), params.toArray()));
	}

	@Override
	public boolean isTableExist(String tableName) {
		Integer count = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM USER_TABLES WHERE UPPER(TABLE_NAME) = ?", Integer.class,
				upperName(databaseCommonConfig, tableName));
		// queryForObject may yield a null Integer; null counts as not existing.
		return count != null && count > 0;
	}

	@Override
	public String getColumnType(Column column) {
		// String.valueOf turns a null type into "null", which falls through to the default
		// VARCHAR(200) like any unknown type.
		switch (String.valueOf(column.getColumnType())) {
		case "varchar":
			return StringUtil.build("VARCHAR(", column.getCharLen(), ")");
		case "number":
			// Precision is the integer digits plus the decimal digits: intLen 10 and decimalLen 2
			// give NUMERIC(12,2).
			return StringUtil.build("NUMERIC(", column.getIntLen() + column.getDecimalLen(), ",", column.getDecimalLen(), ")");
		case "int":
			// Integers keep scale zero, so intLen 10 gives NUMERIC(10).
			return StringUtil.build("NUMERIC(", column.getIntLen(), ")");
		case "date":
			return "TIMESTAMP";
		case "clob":
			return "CLOB";
		default:
			return "VARCHAR(200)";
		}
	}

	/**
	 * 处理特殊字符后转大写（未加引号的名称在库中为大写）。
	 */
	static String upperName(DatabaseCommonConfig config, String name) {
		// Only the left part of the pair returned by special is used.
		return DbQueryUtil.special(config, name, null, null).getLeft().toUpperCase();
	}

	/**
	 * SQL 字符串常量（单引号加倍）。
	 */
	static String quote(String value) {
		// For example, it's becomes 'it''s'.
		return StringUtil.build("'", literal(value), "'");
	}
}
