/*
 * Reads H2 table, column and primary-key metadata from INFORMATION_SCHEMA for the current schema,
 * or for a tenant schema passed as the first query argument. Each query formats one of the SQL
 * constants with getSchema and appends conditions whose arguments go through withSchema, so the
 * schema value lands before them. Table names are matched with UPPER on both sides, and list
 * lookups build IN lists through placeholders with each name cleaned and upper-cased. The static
 * setColumns is also used by H2ViewOperator to attach columns to view rows.
 */
package com.lc.ibps.base.db.table.impl.h2;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.H2ColumnMapper;
import com.lc.ibps.base.db.table.colmap.MysqlPKMap;
import com.lc.ibps.base.db.table.colmap.MysqlPKMapper;
import com.lc.ibps.base.db.table.colmap.MysqlTableMapper;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * H2（2.x）表元数据：读 INFORMATION_SCHEMA。未加引号的名字在 H2 中存为大写，表名一律按 UPPER 比较。
 */
public class H2TableMeta extends BaseTableMeta {

	/** 表及注释，%s 为 schema */
	private static final String SQL_ALL_TABLE = "SELECT TABLE_NAME, REMARKS TABLE_COMMENT FROM INFORMATION_SCHEMA.TABLES"
			+ " WHERE TABLE_TYPE='BASE TABLE' AND TABLE_SCHEMA=%s";

	/** 字段；IS_PK、IS_FK、IS_IDX 为字段所在主键、外键、索引的个数，%s 为 schema */
	private static final String SQL_GET_COLUMNS = "SELECT C.TABLE_NAME, C.COLUMN_NAME, C.DATA_TYPE,"
			+ " C.CHARACTER_MAXIMUM_LENGTH LENGTH, C.NUMERIC_PRECISION PRECISIONS, C.NUMERIC_SCALE SCALE,"
			+ " C.IS_NULLABLE, C.COLUMN_DEFAULT, C.REMARKS COLUMN_COMMENT, "
			+ constraintCount("PRIMARY KEY") + " IS_PK, " + constraintCount("FOREIGN KEY") + " IS_FK,"
			+ " (SELECT COUNT(1) FROM INFORMATION_SCHEMA.INDEX_COLUMNS I WHERE I.TABLE_SCHEMA=C.TABLE_SCHEMA"
			+ " AND I.TABLE_NAME=C.TABLE_NAME AND I.COLUMN_NAME=C.COLUMN_NAME) IS_IDX"
			+ " FROM INFORMATION_SCHEMA.COLUMNS C WHERE C.TABLE_SCHEMA=%s";

	/** 主键字段，%s 为 schema */
	private static final String SQL_PK = "SELECT K.TABLE_NAME, K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T"
			+ " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_SCHEMA=T.CONSTRAINT_SCHEMA"
			+ " AND K.CONSTRAINT_NAME=T.CONSTRAINT_NAME WHERE T.CONSTRAINT_TYPE='PRIMARY KEY' AND T.TABLE_SCHEMA=%s";

	/**
	 * Builds a correlated subquery that counts the key-column rows of one constraint type for the
	 * outer column alias C, so it only works inside SQL_GET_COLUMNS. A column in a single-column
	 * or composite primary key gives IS_PK 1.
	 */
	private static String constraintCount(String type) {
		return StringUtil.build("(SELECT COUNT(1) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T",
				" JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_SCHEMA=T.CONSTRAINT_SCHEMA",
				" AND K.CONSTRAINT_NAME=T.CONSTRAINT_NAME WHERE T.CONSTRAINT_TYPE='", type, "'",
				" AND K.TABLE_SCHEMA=C.TABLE_SCHEMA AND K.TABLE_NAME=C.TABLE_NAME AND K.COLUMN_NAME=C.COLUMN_NAME)");
	}

	@Override
	public String getDbType() {
		return "h2";
	}

	/**
	 * 当前 schema 的 SQL：默认 SCHEMA()；启用租户且取到租户 schema 时为参数 ?，其值由 withSchema 加在参数前。
	 */
	static String getSchema() {
		// The result is either the SCHEMA() call or a ? placeholder, and every caller must then
		// pass its arguments through withSchema so the placeholder is filled.
		return schemaSql("SCHEMA()");
	}

	/**
	 * getSchema 为 ? 时在 args 前加上大写的租户 schema（未加引号建的 schema 存为大写）。
	 */
	static Object[] withSchema(Object... args) {
		// Example: when getSchema produced ?, tenant schema t1 and arguments ("ORDERS") become
		// ("T1", "ORDERS"); otherwise the arguments pass through unchanged.
		return schemaArgs(String::toUpperCase, args);
	}

	/**
	 * IN 的参数：名字去特殊字符并转大写（空列表得到 IN ()，H2 视为假）。
	 */
	private static UnaryOperator<String> upperName(DatabaseCommonConfig config) {
		// Only the left part of the pair returned by DbQueryUtil.special is used as the cleaned
		// name.
		return name -> DbQueryUtil.special(config, name, null, null).getLeft().toUpperCase();
	}

	@Override
	public boolean isEmpty() {
		// withSchema with no arguments supplies only the schema value, if any.
		return jdbcTemplate.query(String.format(SQL_ALL_TABLE, getSchema()), new MysqlTableMapper(), withSchema()).isEmpty();
	}

	@Override
	public boolean isTableExist(String tableName) {
		String sql = StringUtil.build("SELECT COUNT(1) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE='BASE TABLE' AND TABLE_SCHEMA=",
				getSchema(), " AND UPPER(TABLE_NAME)=UPPER(?)");
		Integer count = jdbcTemplate.queryForObject(sql, Integer.class, withSchema(specialName(tableName)));
		// A null count is treated as "does not exist".
		return count != null && count > 0;
	}

	@Override
	public Table getTableByName(String tableName) {
		// The cleaned name is used for the query and kept as the model's name.
		tableName = specialName(tableName);
		List<Table> tables = jdbcTemplate.query(String.format(SQL_ALL_TABLE, getSchema()) + " AND UPPER(TABLE_NAME)=UPPER(?)",
				new MysqlTableMapper(), withSchema(tableName));
		Table model = new DefaultTable();
		// 表不存在时注释为表名
		model.setComment(tables.isEmpty() ? tableName : tables.get(0).getComment());
		model.setName(tableName);
		model.setColumnList(getColumnsByTableName(tableName));
		return model;
	}

	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		tableName = specialName(tableName);
		String sql = String.format(SQL_GET_COLUMNS, getSchema()) + " AND UPPER(C.TABLE_NAME)=UPPER(?) ORDER BY C.ORDINAL_POSITION";
		List<Column> columns = jdbcTemplate.query(sql, new H2ColumnMapper(), withSchema(tableName));
		for (Column column : columns) {
			// Each column gets the caller's cleaned name, not the name as stored by H2.
			column.setTableName(tableName);
		}
		return columns;
	}

	/**
	 * 给库中取出的表（或视图）填上字段，一次查出，按库中表名分组。
	 */
	static void setColumns(JdbcTemplate jdbcTemplate, DatabaseCommonConfig config, List<Table> tables) {
		List<String> tableNames = new ArrayList<>();
		for (Table table : tables) {
			tableNames.add(table.getName());
		}
		List<Object> params = new ArrayList<>();
		// placeholders appends one ? per name and fills params in the same order; rows are sorted
		// by table and then column position before setColumns assigns them to the tables.
		String sql = StringUtil.build(String.format(SQL_GET_COLUMNS, getSchema()), " AND UPPER(C.TABLE_NAME) IN (",
				placeholders(tableNames, params, upperName(config)), ") ORDER BY C.TABLE_NAME, C.ORDINAL_POSITION");
		setColumns(tables, jdbcTemplate.query(sql, new H2ColumnMapper(), withSchema(params.toArray())), false);
	}

	@Override
	public Map<String, String> getTablesByName(String tableName) {
		String sql = String.format(SQL_ALL_TABLE, getSchema());
		List<Object> params = new ArrayList<>();
		if (StringUtil.isNotBlank(tableName)) {
			sql += " AND UPPER(TABLE_NAME) LIKE ?";
			// Contains match, e.g. "ord" becomes "%ORD%".
			params.add(StringUtil.build("%", specialName(tableName).toUpperCase(), "%"));
		}
		return toMap(jdbcTemplate.query(sql + " ORDER BY TABLE_NAME", new MysqlTableMapper(), withSchema(params.toArray())));
	}

	@Override
	public Map<String, String> getTablesByName(List<String> tableNames) {
		return toMap(findTables(tableNames));
	}

	@Override
	public List<Table> findTablesByName(List<String> tableNames) {
		List<Table> tables = findTables(tableNames);
		// Columns for every found table are loaded in one extra query.
		setColumns(jdbcTemplate, databaseCommonConfig, tables);
		return tables;
	}

	private List<Table> findTables(List<String> tableNames) {
		List<Object> params = new ArrayList<>();
		String sql = StringUtil.build(String.format(SQL_ALL_TABLE, getSchema()), " AND UPPER(TABLE_NAME) IN (",
				placeholders(tableNames, params, upperName(databaseCommonConfig)), ") ORDER BY TABLE_NAME");
		return jdbcTemplate.query(sql, new MysqlTableMapper(), withSchema(params.toArray()));
	}

	@Override
	public List<Table> getTableModelByName(boolean needColumn, String tableName, Page page) {
		StringBuilder sqlBuilder = new StringBuilder(String.format(SQL_ALL_TABLE, getSchema()));
		List<Object> params = new ArrayList<>();
		if (StringUtil.isNotBlank(tableName)) {
			sqlBuilder.append(" AND UPPER(TABLE_NAME) LIKE ?");
			params.add(StringUtil.build("%", specialName(tableName).toUpperCase(), "%"));
		}
		// 表隔离的租户只查平台表、业务表及该租户的表
		Map<String, Object> tenant = getTableTenant();
		if (tenant != null) {
			// The OR group keeps the platform prefixes; the closing parenthesis comes after the
			// tenant pattern at the end of this block.
			sqlBuilder.append(" AND (UPPER(TABLE_NAME) LIKE 'IBPS_%' OR UPPER(TABLE_NAME) LIKE 'ACT_%' OR UPPER(TABLE_NAME) LIKE 'DEMO_%'");
			String profix = AppUtil.getProperty("business.table.profix", String.class);
			if (StringUtil.isNotBlank(profix)) {
				sqlBuilder.append(" OR UPPER(TABLE_NAME) LIKE ?");
				// The configured prefix is upper-cased and suffixed with "%", e.g. "biz_" becomes
				// "BIZ_%"; a blank setting adds nothing.
				params.add(profix.toUpperCase() + "%");
			}
			sqlBuilder.append(" OR UPPER(TABLE_NAME) LIKE ?)");
			// The tenant code is upper-cased and followed by "_%", e.g. code "t01" becomes
			// "T01_%".
			params.add(String.valueOf(tenant.get("code")).toUpperCase() + "_%");
		}
		sqlBuilder.append(" ORDER BY TABLE_NAME");
		// Paging is applied by queryTables on the finished SQL, with the schema argument placed
		// first.
		List<Table> tables = queryTables(sqlBuilder.toString(), page, new MysqlTableMapper(), withSchema(params.toArray()));
		if (needColumn) {
			setColumns(jdbcTemplate, databaseCommonConfig, tables);
		}
		return tables;
	}

	@Override
	public String getColumnType(Column column) {
		// H2 2.x 的整数类型不带长度
		return columnType(column.getColumnType(), column.getIntLen(), column.getDecimalLen(),
				Map.of("varchar", StringUtil.build("VARCHAR(", column.getCharLen(), ")"), "date", "TIMESTAMP", "int", "BIGINT", "clob", "CLOB"));
	}

	@Override
	public List<String> getPKColumns(String tableName) {
		// Ordering by ORDINAL_POSITION returns the key columns in primary-key order.
		String sql = String.format(SQL_PK, getSchema()) + " AND UPPER(T.TABLE_NAME)=UPPER(?) ORDER BY K.ORDINAL_POSITION";
		return jdbcTemplate.query(sql, new MysqlPKMapper(), withSchema(specialName(tableName)));
	}

	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		List<Object> params = new ArrayList<>();
		String sql = StringUtil.build(String.format(SQL_PK, getSchema()), " AND UPPER(T.TABLE_NAME) IN (",
				placeholders(tableNames, params, upperName(databaseCommonConfig)), ") ORDER BY K.TABLE_NAME, K.ORDINAL_POSITION");
		// groupPKColumns collects the rows into one list of key columns per table, kept in
		// position order.
		return groupPKColumns(jdbcTemplate.query(sql, new MysqlPKMap(), withSchema(params.toArray())));
	}
}
