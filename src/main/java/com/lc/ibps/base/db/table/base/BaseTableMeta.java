/*
 * Shared helpers for per-database table metadata. Lookups that take an alias fall back to the
 * current data source, and table queries can be paged through a dialect, with the total taken from
 * the unpaged SQL. A tenant schema replaces the schema expression with a leading bind parameter,
 * so schemaSql and schemaArgs must be used together for the placeholder and the value to line up.
 * Table-level isolation is detected separately by getTableTenant. Table, primary-key and column
 * rows are regrouped into maps and attached to Table objects.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.support.SQLHelp;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * 表元数据基类
 *
 */
public abstract class BaseTableMeta extends BaseDbType implements ITableMeta {

	/**
	 * 按数据源别名取表；默认忽略别名，取当前数据源的表。
	 */
	@Override
	public Table getTableByName(String alias, String tableName) {
		return getTableByName(tableName);
	}

	/**
	 * 按数据源别名取表字段；默认忽略别名，取当前数据源的字段。
	 */
	@Override
	public List<Column> getColumnsByTableName(String alias, String tableName) {
		return getColumnsByTableName(tableName);
	}

	/**
	 * 按名称模糊查表，带字段，不分页。
	 */
	@Override
	public List<Table> getTableModelByName(String tableName) {
		return getTableModelByName(true, tableName, null);
	}

	/**
	 * 名称去特殊字符（DbQueryUtil.special）。
	 */
	protected String specialName(String name) {
		return DbQueryUtil.special(databaseCommonConfig, name, null, null).getLeft();
	}

	/**
	 * 单引号成对，便于放进 SQL 字符串字面量。
	 */
	public static String literal(String value) {
		// For example, O'Brien becomes O''Brien. A null value throws NullPointerException.
		return value.replace("'", "''");
	}

	/**
	 * 名字经 toParam 加入 params，返回 IN 的占位符（如 ?,?；空列表为空串）。
	 */
	protected static String placeholders(List<String> names, List<Object> params, UnaryOperator<String> toParam) {
		for (String name : names) {
			params.add(toParam.apply(name));
		}
		// For example, three names give ?,?,? and append three converted values. The params list
		// must already hold the values for any placeholders that come earlier in the SQL.
		return String.join(",", Collections.nCopies(names.size(), "?"));
	}

	/**
	 * 通用字段类型对应的库类型：number 为 DECIMAL(整数位+小数位,小数位)，如 intLen 10、decimalLen 2 为 DECIMAL(12,2)；
	 * 其余按 types 的键 varchar、date、int、clob 取，没有的为空串。
	 */
	protected static String columnType(String columnType, int intLen, int decimalLen, Map<String, String> types) {
		if ("number".equals(columnType)) {
			return StringUtil.build("DECIMAL(", intLen + decimalLen, ",", decimalLen, ")");
		}
		return columnType == null ? "" : types.getOrDefault(columnType, "");
	}

	/**
	 * 启用租户时当前租户的 schema 名；未启用租户或租户没有 schema 时为空。
	 */
	protected static String getTenantSchema() {
		if (!TenantUtil.isTenantEnabled()) {
			return null;
		}
		return TenantUtil.TenantSchemaUtil.getRealSchemaName(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
	}

	/**
	 * 当前 schema 的 SQL：启用租户且取到租户 schema 时为参数 ?（值由 schemaArgs 加上），否则为 expression（如 SCHEMA()）。
	 */
	public static String schemaSql(String expression) {
		return StringUtil.isBlank(getTenantSchema()) ? expression : "?";
	}

	/**
	 * schemaSql 为 ? 时在 args 前加上经 toParam 转换的租户 schema（schema 须是SQL中的第一个参数），否则原样返回 args。
	 */
	public static Object[] schemaArgs(UnaryOperator<String> toParam, Object... args) {
		String schema = getTenantSchema();
		// Each method calls getTenantSchema on its own, so both must run under the same tenant
		// context. ArrayUtils.insert returns a new array with the schema first.
		return StringUtil.isBlank(schema) ? args : ArrayUtils.insert(0, args, toParam.apply(schema));
	}

	/**
	 * 查询表，args 为SQL中 ? 的参数；page 不为空时分页并返回 PageList，总数按分页前的SQL统计，方言未设置时按库类型取。
	 * 计数与分页SQL由方言包装，参数的顺序不变（ORDER BY 中不能有参数：SQL Server 方言把它移到前面或去掉）。
	 */
	protected List<Table> queryTables(String sql, Page page, RowMapper<Table> rowMapper, Object... args) {
		if (page == null) {
			return jdbcTemplate.query(sql, rowMapper, args);
		}
		// The dialect is resolved once and assigned, so later paged calls reuse it. A lookup
		// failure is rethrown unchecked as BaseException.
		if (dialect == null) {
			try {
				dialect = DatabaseFactory.getDialect(getDbType());
			} catch (Exception e) {
				throw new BaseException(e);
			}
		}
		// The count runs before the page query, on the unwrapped SQL with the same args.
		PageResult pageResult = new PageResult(page.getPageNo(), page.getPageSize(), SQLHelp.getCount(sql, dialect, jdbcTemplate, args));
		// When the dialect has no offset support, 0 is passed as the offset and only the page size
		// limits the rows.
		sql = dialect.getLimitString(sql, dialect.supportsLimitOffset() ? page.getStartIndex() : 0, page.getPageSize());
		return new PageList<>(jdbcTemplate.query(sql, rowMapper, args), pageResult);
	}

	/**
	 * 按表隔离（schemaType 为 table）的当前租户：启用租户、非门户用户且没有租户数据源时才有，否则为 null。
	 * 这样的租户只列出公共表和以租户编码开头的表。
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getTableTenant() {
		// Returns null before reading the tenant map when tenants are disabled, for portal users,
		// or when the tenant has its own data source.
		if (!TenantUtil.isTenantEnabled() || TenantContext.isPortalUser() || TenantContext.isTenantDatasource()) {
			return null;
		}
		Map<String, Object> tenant = (Map<String, Object>) TenantContext.getTenant();
		// The tenant map must hold an id entry; without one this throws NullPointerException.
		String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenant.get("id").toString(), TenantUtil.getProviderId());
		return "table".equalsIgnoreCase(schemaType) ? tenant : null;
	}

	/**
	 * 查到的第一个表；没有时为以 tableName 为名称和注释的空表。
	 */
	protected static Table firstOrNamed(List<Table> tables, String tableName) {
		if (!tables.isEmpty()) {
			// Only the first match is returned, even if several tables were found.
			return tables.get(0);
		}
		Table table = new DefaultTable();
		table.setName(tableName);
		table.setComment(tableName);
		return table;
	}

	/**
	 * 表名 → 注释，保持表的顺序。
	 */
	protected static Map<String, String> toMap(List<Table> tables) {
		Map<String, String> map = new LinkedHashMap<>();
		for (Table table : tables) {
			map.put(table.getName(), table.getComment());
		}
		return map;
	}

	/**
	 * 主键字段行（MysqlPKMap、OraclePKMap：name 为表名，column 为字段）按表名分组，字段保持行的顺序。
	 */
	protected static Map<String, List<String>> groupPKColumns(List<Map<String, String>> rows) {
		// HashMap does not keep table order. Only the column order within each table follows the
		// rows.
		Map<String, List<String>> columnsMap = new HashMap<>();
		for (Map<String, String> row : rows) {
			columnsMap.computeIfAbsent(row.get("name"), k -> new ArrayList<>()).add(row.get("column"));
		}
		return columnsMap;
	}

	/**
	 * 把一次查出的字段按表名放入各表，没有字段的表为空列表；ignoreCase 时表名不分大小写。
	 */
	protected static void setColumns(List<Table> tables, List<Column> columns, boolean ignoreCase) {
		// With ignoreCase, the TreeMap on CASE_INSENSITIVE_ORDER lets a column's TABLE1 match a
		// table named table1.
		Map<String, List<Column>> columnsMap = ignoreCase ? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : new HashMap<>();
		for (Column column : columns) {
			columnsMap.computeIfAbsent(column.getTableName(), k -> new ArrayList<>()).add(column);
		}
		for (Table table : tables) {
			// A table with no columns gets its own new empty list instead of null.
			table.setColumnList(columnsMap.getOrDefault(table.getName(), new ArrayList<>()));
		}
	}
}
