/*
 * Reads SQL Server table, column and primary-key metadata from the sys catalog views, taking
 * descriptions from MS_Description extended properties. Each query is confined to one schema:
 * getSchema supplies either SCHEMA_NAME() or a ?, and withSchema wraps the arguments of every
 * query built from it, so a tenant schema value lands on that first ?. Names pass through
 * specialName and are bound as parameters, and lists of names become IN lists. getSchema and
 * withSchema are also used by the SQL Server index and table operators.
 */
package com.lc.ibps.base.db.table.impl.sqlserver;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.MysqlPKMap;
import com.lc.ibps.base.db.table.colmap.MysqlPKMapper;
import com.lc.ibps.base.db.table.colmap.SqlServerColumnMapper;
import com.lc.ibps.base.db.table.colmap.SqlServerTableMapper;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SQLServer 表元数据：读 sys 目录视图，注释为扩展属性 MS_Description。
 */
public class SQLServerTableMeta extends BaseTableMeta {

	/**
	 * 表（%1$s 为 sys.tables）或视图（sys.views）及注释，标签 NAME、COMMENT；%2$s 为 schema。
	 */
	static final String SQL_ALL_OBJECTS = "SELECT o.name AS NAME, CAST(ep.value AS NVARCHAR(4000)) AS COMMENT FROM %1$s o"
			+ " LEFT JOIN sys.extended_properties ep ON ep.class=1 AND ep.major_id=o.object_id AND ep.minor_id=0"
			+ " AND ep.name='MS_Description' WHERE SCHEMA_NAME(o.schema_id)=%2$s";

	/**
	 * 表或视图的字段；IS_PK、IS_FK、IS_IDX 为字段所在主键、外键、其他索引的个数，%s 为 schema。
	 */
	private static final String SQL_GET_COLUMNS = "SELECT o.name AS TABLE_NAME, c.name AS NAME, ty.name AS TYPENAME,"
			+ " COLUMNPROPERTY(c.object_id,c.name,'CharMaxLen') AS LENGTH, c.precision AS PRECISIONS, c.scale AS SCALE,"
			+ " dc.definition AS DEFAULTVALUE, CASE WHEN c.is_nullable=1 THEN 'Y' ELSE 'N' END AS NULLABLE,"
			+ " CAST(ep.value AS NVARCHAR(4000)) AS DESCRIPTION,"
			+ " (SELECT COUNT(1) FROM sys.index_columns ic JOIN sys.indexes i ON i.object_id=ic.object_id AND i.index_id=ic.index_id"
			+ " WHERE i.is_primary_key=1 AND ic.object_id=c.object_id AND ic.column_id=c.column_id) AS IS_PK,"
			+ " (SELECT COUNT(1) FROM sys.foreign_key_columns fk WHERE fk.parent_object_id=c.object_id"
			+ " AND fk.parent_column_id=c.column_id) AS IS_FK,"
			+ " (SELECT COUNT(1) FROM sys.index_columns ic JOIN sys.indexes i ON i.object_id=ic.object_id AND i.index_id=ic.index_id"
			+ " WHERE i.is_primary_key=0 AND ic.object_id=c.object_id AND ic.column_id=c.column_id) AS IS_IDX"
			+ " FROM sys.columns c JOIN sys.objects o ON o.object_id=c.object_id"
			+ " JOIN sys.types ty ON ty.user_type_id=c.user_type_id"
			+ " LEFT JOIN sys.default_constraints dc ON dc.object_id=c.default_object_id"
			+ " LEFT JOIN sys.extended_properties ep ON ep.class=1 AND ep.major_id=c.object_id AND ep.minor_id=c.column_id"
			+ " AND ep.name='MS_Description' WHERE SCHEMA_NAME(o.schema_id)=%s";

	/**
	 * 主键字段，标签 TABLE_NAME、COLUMN_NAME，%s 为 schema。
	 */
	private static final String SQL_PK = "SELECT o.name AS TABLE_NAME, c.name AS COLUMN_NAME FROM sys.indexes i"
			+ " JOIN sys.objects o ON o.object_id=i.object_id"
			+ " JOIN sys.index_columns ic ON ic.object_id=i.object_id AND ic.index_id=i.index_id"
			+ " JOIN sys.columns c ON c.object_id=ic.object_id AND c.column_id=ic.column_id"
			+ " WHERE i.is_primary_key=1 AND SCHEMA_NAME(o.schema_id)=%s";

	@Override
	public String getDbType() {
		return "mssql";
	}

	/**
	 * 当前 schema 的 SQL：默认 SCHEMA_NAME()；启用租户且取到租户 schema 时为参数 ?，其值由 withSchema 加在参数前。
	 */
	static String getSchema() {
		return schemaSql("SCHEMA_NAME()");
	}

	/**
	 * getSchema 为 ? 时在 args 前加上租户 schema。
	 */
	static Object[] withSchema(Object... args) {
		return schemaArgs(UnaryOperator.identity(), args);
	}

	@Override
	public boolean isEmpty() {
		// withSchema() with no arguments still supplies the tenant schema when the schema is a ?.
		return jdbcTemplate.query(String.format(SQL_ALL_OBJECTS, "sys.tables", getSchema()), new SqlServerTableMapper(), withSchema()).isEmpty();
	}

	@Override
	public boolean isTableExist(String tableName) {
		// The schema text comes before "name=?", so withSchema puts the schema value ahead of the
		// table name.
		String sql = StringUtil.build("SELECT COUNT(1) FROM sys.tables WHERE SCHEMA_NAME(schema_id)=", getSchema(), " AND name=?");
		Integer count = jdbcTemplate.queryForObject(sql, Integer.class, withSchema(specialName(tableName)));
		return count != null && count > 0;
	}

	@Override
	public Table getTableByName(String tableName) {
		tableName = specialName(tableName);
		// Unlike findTablesByName, the fields come from the single-table getColumnsByTableName
		// query, run on the name that was already processed.
		Table model = firstOrNamed(findTables(Collections.singletonList(tableName)), tableName);
		model.setColumnList(getColumnsByTableName(tableName));
		return model;
	}

	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		// Rows are ordered by column_id, the column's position in the table.
		String sql = String.format(SQL_GET_COLUMNS, getSchema()) + " AND o.name=? ORDER BY c.column_id";
		return jdbcTemplate.query(sql, new SqlServerColumnMapper(), withSchema(specialName(tableName)));
	}

	/**
	 * 给库中取出的表（或视图）填上字段，表名不区分大小写。
	 */
	static void setColumns(JdbcTemplate jdbcTemplate, List<Table> tables) {
		if (tables.isEmpty()) {
			// An empty list would give IN () with no values, which is invalid SQL, so the query is
			// skipped.
			return;
		}
		// The names are used exactly as the database returned them, so they are not passed through
		// specialName again.
		Object[] names = tables.stream().map(Table::getName).toArray();
		// There is one ? per table, so three tables give IN (?,?,?). Rows are sorted by table and
		// then by column, so they can be handed out per table.
		String sql = StringUtil.build(String.format(SQL_GET_COLUMNS, getSchema()), " AND o.name IN (",
				String.join(",", Collections.nCopies(names.length, "?")), ") ORDER BY o.name, c.column_id");
		// The names array is itself the varargs argument, so withSchema prepends the schema to the
		// names.
		setColumns(tables, jdbcTemplate.query(sql, new SqlServerColumnMapper(), withSchema(names)), true);
	}

	@Override
	public Map<String, String> getTablesByName(String tableName) {
		String sql = String.format(SQL_ALL_OBJECTS, "sys.tables", getSchema());
		List<Object> params = new ArrayList<>();
		if (StringUtil.isNotBlank(tableName)) {
			sql += " AND o.name LIKE ?";
			// Contains match on the processed name, wrapped in %.
			params.add(StringUtil.build("%", specialName(tableName), "%"));
		}
		// ORDER BY NAME uses the output label; this query is not paged.
		return toMap(jdbcTemplate.query(sql + " ORDER BY NAME", new SqlServerTableMapper(), withSchema(params.toArray())));
	}

	@Override
	public Map<String, String> getTablesByName(List<String> tableNames) {
		return toMap(findTables(tableNames));
	}

	@Override
	public List<Table> findTablesByName(List<String> tableNames) {
		List<Table> tables = findTables(tableNames);
		setColumns(jdbcTemplate, tables);
		return tables;
	}

	private List<Table> findTables(List<String> tableNames) {
		List<Object> params = new ArrayList<>();
		// Fields are not loaded here; findTablesByName adds them with setColumns.
		String sql = StringUtil.build(String.format(SQL_ALL_OBJECTS, "sys.tables", getSchema()), " AND o.name IN (",
				placeholders(tableNames, params, this::specialName), ") ORDER BY NAME");
		return jdbcTemplate.query(sql, new SqlServerTableMapper(), withSchema(params.toArray()));
	}

	@Override
	public List<Table> getTableModelByName(boolean needColumn, String tableName, Page page) {
		StringBuilder sqlBuilder = new StringBuilder(String.format(SQL_ALL_OBJECTS, "sys.tables", getSchema()));
		List<Object> params = new ArrayList<>();
		if (StringUtil.isNotBlank(tableName)) {
			sqlBuilder.append(" AND o.name LIKE ?");
			params.add(StringUtil.build("%", specialName(tableName), "%"));
		}
		// 表隔离的租户只查平台表、业务表及该租户的表
		Map<String, Object> tenant = getTableTenant();
		if (tenant != null) {
			sqlBuilder.append(" AND (o.name LIKE 'ibps_%' OR o.name LIKE 'act_%' OR o.name LIKE 'demo_%'");
			// A configured business table prefix adds one more pattern: the prefix "biz_" gives
			// "biz_%".
			String profix = AppUtil.getProperty("business.table.profix", String.class);
			if (StringUtil.isNotBlank(profix)) {
				sqlBuilder.append(" OR o.name LIKE ?");
				params.add(profix + "%");
			}
			// The tenant pattern is always the last alternative, so its value is added after the
			// optional prefix value, which matches the order of the ? marks.
			sqlBuilder.append(" OR o.name LIKE ?)");
			// A tenant code "t01" gives "t01_%".
			params.add(tenant.get("code") + "_%");
		}
		// 分页按来源列排序（方言把 ORDER BY 移到同一 SELECT 的 ROW_NUMBER() OVER 中，输出列名在那里不可用）
		sqlBuilder.append(" ORDER BY o.name");
		// The schema value, the name pattern, the prefix and the tenant pattern are bound in that
		// order, which is the order of the ? marks in the SQL.
		List<Table> tables = queryTables(sqlBuilder.toString(), page, new SqlServerTableMapper(), withSchema(params.toArray()));
		if (needColumn) {
			// Fields are read only for the tables queryTables returned, which is a single page
			// when page is given.
			setColumns(jdbcTemplate, tables);
		}
		return tables;
	}

	/**
	 * 将通用类型转换为SQLServer类型
	 */
	@Override
	public String getColumnType(Column column) {
		// NVARCHAR 最长 4000，更长的用 MAX；2005 没有 DATETIME2
		int charLen = column.getCharLen();
		// charLen 4000 gives NVARCHAR(4000), and 4001 gives NVARCHAR(MAX).
		String varchar = charLen > 4000 ? "NVARCHAR(MAX)" : StringUtil.build("NVARCHAR(", charLen, ")");
		// The map gives the SQL Server type for varchar, date, int and clob, and columnType also
		// receives the integer and decimal lengths.
		return columnType(column.getColumnType(), column.getIntLen(), column.getDecimalLen(),
				Map.of("varchar", varchar, "date", "DATETIME", "int", "BIGINT", "clob", "NVARCHAR(MAX)"));
	}

	@Override
	public List<String> getPKColumns(String tableName) {
		// key_ordinal keeps the columns of a composite key in key order.
		String sql = String.format(SQL_PK, getSchema()) + " AND o.name=? ORDER BY ic.key_ordinal";
		return jdbcTemplate.query(sql, new MysqlPKMapper(), withSchema(specialName(tableName)));
	}

	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		List<Object> params = new ArrayList<>();
		String sql = StringUtil.build(String.format(SQL_PK, getSchema()), " AND o.name IN (",
				placeholders(tableNames, params, this::specialName), ") ORDER BY o.name, ic.key_ordinal");
		// Rows are ordered by table and by key position before groupPKColumns groups them per
		// table.
		return groupPKColumns(jdbcTemplate.query(sql, new MysqlPKMap(), withSchema(params.toArray())));
	}
}
