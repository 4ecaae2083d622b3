/*
 * Reads DB2 table metadata. Each method formats one SYSCAT query with the schema expression from
 * getSchema and appends its own filter. Parameters are bound through withSchema, so a tenant
 * schema value comes first. Rows are mapped by the Oracle mappers, because the queries alias their
 * columns to the labels those mappers read. Table lists get their columns from one batched query
 * through the static setColumns. Names supplied by callers go through specialName and are
 * upper-cased before binding.
 */
package com.lc.ibps.base.db.table.impl.db2;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.OracleColumnMap;
import com.lc.ibps.base.db.table.colmap.OraclePKMap;
import com.lc.ibps.base.db.table.colmap.OraclePKMapper;
import com.lc.ibps.base.db.table.colmap.OracleTableMapper;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * DB2 表元数据：SYSCAT 目录视图，按当前 schema 过滤。
 * <p>
 * 未加引号的标识符在 DB2 中存为大写，表名按大写作为参数比较。
 */
public class DB2TableMeta extends BaseTableMeta {

	/**
	 * 表及注释（无注释时为表名），%s 为 schema。
	 */
	private static final String SQL_TABLES = "SELECT TABNAME TABLE_NAME, COALESCE(NULLIF(REMARKS, ''), TABNAME) COMMENTS"
			+ " FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = %s";

	/**
	 * 字段及主键、外键、索引标记（OracleColumnMap 读取这些列；DECIMAL 的 LENGTH 即精度），%s 为 schema；视图的字段也从这里取。
	 */
	private static final String SQL_COLUMNS = "SELECT C.TABNAME TABLE_NAME, C.COLNAME NAME, C.TYPENAME, C.LENGTH, C.LENGTH PRECISION,"
			+ " C.SCALE, C.\"DEFAULT\" DATA_DEFAULT, C.NULLS NULLABLE, COALESCE(NULLIF(C.REMARKS, ''), C.COLNAME) DESCRIPTION,"
			+ " CASE WHEN C.KEYSEQ IS NULL THEN 0 ELSE 1 END IS_PK,"
			+ " (SELECT COUNT(*) FROM SYSCAT.REFERENCES R JOIN SYSCAT.KEYCOLUSE K"
			+ " ON K.TABSCHEMA = R.TABSCHEMA AND K.TABNAME = R.TABNAME AND K.CONSTNAME = R.CONSTNAME"
			+ " WHERE R.TABSCHEMA = C.TABSCHEMA AND R.TABNAME = C.TABNAME AND K.COLNAME = C.COLNAME) IS_FK,"
			+ " (SELECT COUNT(*) FROM SYSCAT.INDEXES I JOIN SYSCAT.INDEXCOLUSE IC"
			+ " ON IC.INDSCHEMA = I.INDSCHEMA AND IC.INDNAME = I.INDNAME"
			+ " WHERE I.TABSCHEMA = C.TABSCHEMA AND I.TABNAME = C.TABNAME AND IC.COLNAME = C.COLNAME) IS_IDX"
			+ " FROM SYSCAT.COLUMNS C WHERE C.TABSCHEMA = %s";

	/**
	 * 主键字段，按主键中的顺序，%s 为 schema。
	 */
	private static final String SQL_PK = "SELECT K.TABNAME TABLE_NAME, K.COLNAME COLUMN_NAME"
			+ " FROM SYSCAT.TABCONST T JOIN SYSCAT.KEYCOLUSE K"
			+ " ON K.TABSCHEMA = T.TABSCHEMA AND K.TABNAME = T.TABNAME AND K.CONSTNAME = T.CONSTNAME"
			+ " WHERE T.TYPE = 'P' AND T.TABSCHEMA = %s";

	/**
	 * Counts the schema's tables; isEmpty uses it as is, and isTableExist adds a name filter.
	 */
	private static final String SQL_TABLE_COUNT = "SELECT COUNT(1) FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = %s";

	@Override
	public String getDbType() {
		return "db2";
	}

	/**
	 * 当前 schema：默认 CURRENT SCHEMA；启用租户且取到租户 schema 时为参数 ?，其值（大写）由 withSchema 加在参数前。
	 */
	static String getSchema() {
		return schemaSql("CURRENT SCHEMA");
	}

	/**
	 * getSchema 为 ? 时在 args 前加上大写的租户 schema。
	 */
	static Object[] withSchema(Object... args) {
		return schemaArgs(String::toUpperCase, args);
	}

	/**
	 * 批量取字段，按表名填入各表；表名为目录中的原样。
	 */
	static void setColumns(JdbcTemplate jdbcTemplate, List<Table> tables) {
		// Returns early, so no query runs with an empty IN list.
		if (tables.isEmpty()) {
			return;
		}
		List<String> names = tables.stream().map(Table::getName).collect(Collectors.toList());
		List<Object> params = new ArrayList<>();
		// Names are bound unchanged, since they came from the catalog; upper-casing them could
		// miss mixed-case tables.
		String sql = StringUtil.build(String.format(SQL_COLUMNS, getSchema()), " AND C.TABNAME IN (",
				placeholders(names, params, UnaryOperator.identity()), ") ORDER BY C.TABNAME, C.COLNO");
		setColumns(tables, jdbcTemplate.query(sql, new OracleColumnMap(), withSchema(params.toArray())), false);
	}

	@Override
	public boolean isEmpty() {
		Integer count = jdbcTemplate.queryForObject(String.format(SQL_TABLE_COUNT, getSchema()), Integer.class, withSchema());
		// A null count is treated as an empty schema.
		return count == null || count == 0;
	}

	@Override
	public Map<String, String> getTablesByName(String tableName) {
		String sql = String.format(SQL_TABLES, getSchema());
		List<Object> params = new ArrayList<>();
		// Blank name lists every table; otherwise e.g. user is bound as %USER% for LIKE.
		if (StringUtil.isNotBlank(tableName)) {
			sql += " AND TABNAME LIKE ?";
			params.add(StringUtil.build("%", upper(tableName), "%"));
		}
		return toMap(jdbcTemplate.query(sql, new OracleTableMapper(), withSchema(params.toArray())));
	}

	@Override
	public Map<String, String> getTablesByName(List<String> tableNames) {
		return toMap(findTables(tableNames));
	}

	@Override
	public List<Table> findTablesByName(List<String> tableNames) {
		List<Table> tables = findTables(tableNames);
		// Fills the columns for all found tables in one batched query, not one query per table.
		setColumns(jdbcTemplate, tables);
		return tables;
	}

	@Override
	public Table getTableByName(String tableName) {
		// Upper-cased once, so the table query and the column query use the same name.
		tableName = upper(tableName);
		String sql = StringUtil.build(String.format(SQL_TABLES, getSchema()), " AND TABNAME = ?");
		Table table = firstOrNamed(jdbcTemplate.query(sql, new OracleTableMapper(), withSchema(tableName)), tableName);
		// The column list is loaded even when no table row matched; firstOrNamed is given the name
		// for that case.
		table.setColumnList(getColumnsByTableName(tableName));
		return table;
	}

	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		// COLNO orders the columns as the table defines them.
		String sql = StringUtil.build(String.format(SQL_COLUMNS, getSchema()), " AND C.TABNAME = ? ORDER BY C.COLNO");
		return jdbcTemplate.query(sql, new OracleColumnMap(), withSchema(upper(tableName)));
	}

	@Override
	public List<Table> getTableModelByName(boolean needColumn, String tableName, Page page) {
		String sql = String.format(SQL_TABLES, getSchema());
		List<Object> params = new ArrayList<>();
		if (StringUtil.isNotBlank(tableName)) {
			sql += " AND TABNAME LIKE ?";
			params.add(StringUtil.build("%", upper(tableName), "%"));
		}
		// 按表隔离的租户只看公共表和以租户标识开头的表
		Map<String, Object> tenant = getTableTenant();
		if (tenant != null) {
			sql += " AND (TABNAME LIKE 'IBPS_%' OR TABNAME LIKE 'ACT_%' OR TABNAME LIKE 'DEMO_%' OR TABNAME LIKE ?)";
			// The code must be present; e.g. tenant code t01 adds the pattern T01_%, upper-cased
			// to match catalog names.
			params.add(tenant.get("code").toString().toUpperCase() + "_%");
		}
		List<Table> tables = queryTables(sql, page, new OracleTableMapper(), withSchema(params.toArray()));
		// Columns are fetched after paging, so only the returned page's tables are queried.
		if (needColumn) {
			setColumns(jdbcTemplate, tables);
		}
		return tables;
	}

	@Override
	public String getColumnType(Column column) {
		// The generic type picks a DB2 type; e.g. varchar with char length 50 becomes VARCHAR(50),
		// date becomes TIMESTAMP, int becomes BIGINT.
		String type = columnType(column.getColumnType(), column.getIntLen(), column.getDecimalLen(),
				Map.of("varchar", StringUtil.build("VARCHAR(", column.getCharLen(), ")"), "date", "TIMESTAMP", "int", "BIGINT", "clob", "CLOB"));
		// An empty result means no mapping applied, so VARCHAR(200) is used.
		return type.isEmpty() ? "VARCHAR(200)" : type;
	}

	@Override
	public boolean isTableExist(String tableName) {
		String sql = StringUtil.build(String.format(SQL_TABLE_COUNT, getSchema()), " AND TABNAME = ?");
		Integer count = jdbcTemplate.queryForObject(sql, Integer.class, withSchema(upper(tableName)));
		// A null count means the table does not exist.
		return count != null && count > 0;
	}

	@Override
	public List<String> getPKColumns(String tableName) {
		// COLSEQ returns the primary-key columns in key order.
		String sql = StringUtil.build(String.format(SQL_PK, getSchema()), " AND T.TABNAME = ? ORDER BY K.COLSEQ");
		return jdbcTemplate.query(sql, new OraclePKMapper(), withSchema(upper(tableName)));
	}

	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		List<Object> params = new ArrayList<>();
		// These names come from callers, unlike those in setColumns, so each one goes through
		// upper.
		String sql = StringUtil.build(String.format(SQL_PK, getSchema()), " AND T.TABNAME IN (", placeholders(tableNames, params, this::upper),
				") ORDER BY K.TABNAME, K.COLSEQ");
		// Rows arrive ordered by table and then by key position before grouping.
		return groupPKColumns(jdbcTemplate.query(sql, new OraclePKMap(), withSchema(params.toArray())));
	}

	/**
	 * 当前 schema 中名称在给定列表中的表
	 */
	private List<Table> findTables(List<String> tableNames) {
		List<Object> params = new ArrayList<>();
		// Binds one placeholder per upper-cased name in the IN list, with no paging or columns.
		String sql = StringUtil.build(String.format(SQL_TABLES, getSchema()), " AND TABNAME IN (", placeholders(tableNames, params, this::upper), ")");
		return jdbcTemplate.query(sql, new OracleTableMapper(), withSchema(params.toArray()));
	}

	/**
	 * 处理特殊字符后转大写
	 */
	private String upper(String name) {
		return specialName(name).toUpperCase();
	}
}
