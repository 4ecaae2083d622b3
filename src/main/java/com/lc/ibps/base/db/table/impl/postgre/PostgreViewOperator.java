/*
 * Manages PostgreSQL views: it creates or replaces a view, lists view names in the current schema,
 * and builds Table models whose columns come from one batched query on information_schema.columns.
 * The schema is taken from the current datasource alias, or from DbContextHolder when no alias is
 * set, and is replaced by the tenant's real schema when tenancy is enabled and that schema is
 * non-blank. Name filters pass through DbQueryUtil.special and have their quotes doubled before
 * being joined into SQL. The paged listings go through the getForList overrides, which add a LIMIT
 * query and a COUNT query from the dialect and rewrite both for the current tenant.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.base.BaseViewOperator;
import com.lc.ibps.base.db.table.colmap.PostgreSQLColumnMap;
import com.lc.ibps.base.db.table.colmap.PostgreViewNameMapper;
import com.lc.ibps.base.db.table.colmap.PostgreViewTableMapper;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.jdbc.core.RowMapper;

@SuppressWarnings({"unchecked"})
public class PostgreViewOperator extends BaseViewOperator implements IViewOperator {
	
	@Override
	public String getDbType() {
		// Also sent as the dbType OperatorParamter when getForList rewrites SQL for a tenant.
		return "postgres";
	}
	
	// The %s is the schema name and is filled by String.format; callers add AND clauses to narrow
	// it by view name.
	private static final String sqlAllView = "SELECT VIEWNAME FROM PG_VIEWS where schemaname = '%s'";

	// The first %s is the schema and the second is an extra WHERE clause, such as a TABLE_NAME IN
	// list. is_pk, is_fk and is_idx are counts, and the pk and fk counts only match a constraint's
	// first key column (conkey[1]). Rows are sorted by dtd_identifier read as a number of up to
	// three digits, across all tables together.
	private static final String SQL_GET_COLUMNS_BATCH = "SELECT tt.* from (SELECT DISTINCT TABLE_NAME table_name,COLUMN_NAME column_name,udt_name data_type,"
			+ "character_maximum_length length,numeric_precision precisions,numeric_scale scale,d.comment column_comment,is_nullable,dtd_identifier,"
			+ "(select count(*)  from pg_constraint  inner join pg_class on pg_constraint.conrelid = pg_class.oid "
			+ " inner join pg_attribute  on pg_attribute.attrelid = pg_class.oid and  pg_attribute.attnum = pg_constraint.conkey[1] "
			+ " where pg_class.relname = table_name  and pg_constraint.contype='p'  and COLUMN_NAME = pg_attribute.attname) is_pk,"
			+ "(select count(*) from  pg_constraint inner join pg_class  on pg_constraint.conrelid = pg_class.oid "
			+ " inner join pg_attribute on pg_attribute.attrelid = pg_class.oid  and  pg_attribute.attnum = pg_constraint.conkey[1] "
			+ " where pg_class.relname = table_name  and pg_constraint.contype='f'  and COLUMN_NAME = pg_attribute.attname) is_fk, "
			+ "(select count(*) from  pg_statio_all_indexes inner join pg_class "
			+ " on pg_statio_all_indexes.relid = pg_class.oid   inner join pg_attribute on pg_attribute.attrelid = pg_statio_all_indexes.indexrelid "
			+ " where pg_class.relname = table_name  and COLUMN_NAME = pg_attribute.attname) is_idx from information_schema.columns LEFT JOIN "
			+ "(SELECT c.relname, col_description(a.attrelid,a.attnum) as comment,a.attname as name FROM pg_class as c,pg_attribute as a where a.attrelid = c.oid and a.attnum>0) d ON d.relname = TABLE_NAME and d.name = COLUMN_NAME "
			+ "where  table_schema='%s' " + " %s) tt order by to_number(tt.dtd_identifier,'999')";

	// Passed to DatabaseFactory.getDialect to pick the paging dialect.
	private static final String DB_TYPE = "postgres";

	// The view name and the body SQL are each replaced by the left part of the Triple that
	// DbQueryUtil.special returns. They are then joined as CREATE OR REPLACE VIEW name as (sql),
	// so an existing view of that name is replaced.
	public void createOrRep(String viewName, String sql) throws Exception {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
		viewName = triple.getLeft();
		triple = DbQueryUtil.special(databaseCommonConfig, sql, null, null);
		sql = triple.getLeft();
		String viewSql = StringUtil.build("CREATE OR REPLACE VIEW ", viewName, " as (", sql, ")");
		execute(viewSql);
	}

	// Unpaged listing of view names in the resolved schema; a blank viewName returns every view
	// there.
	public List<String> getViews(String viewName) throws SQLException {
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String sql = String.format(sqlAllView,getSchemaName(alias));
		// A prefix match: "v_o" gives "... AND VIEWNAME LIKE 'v_o%'". A quote is doubled first, so
		// O'x becomes 'O''x%'.
		if (StringUtil.isNotBlank(viewName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = escapeLiteral(triple.getLeft());
			sql = StringUtil.build(sql, " AND VIEWNAME LIKE ", "'", viewName, "%'");
		}
		// Runs directly on jdbcTemplate, so the tenant rewriting done in getForList is not applied
		// here.
		return jdbcTemplate.queryForList(sql, String.class);
	}

	@SuppressWarnings("rawtypes")
	public List<String> getViews(String viewName, Page page) throws SQLException, Exception {
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String sql = String.format(sqlAllView,getSchemaName(alias));
		if (StringUtil.isNotBlank(viewName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = escapeLiteral(triple.getLeft());
			sql = StringUtil.build(sql, " AND VIEWNAME LIKE ", "'", viewName, "%'");
		}
		return getForList(sql, page, String.class, DB_TYPE);
	}

	// Pages view rows through PostgreViewTableMapper, then loads columns only for the views on
	// that page and attaches them.
	public List<Table> getViewsByName(String viewName, Page page) throws Exception {
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String sql = String.format(sqlAllView,getSchemaName(alias));
		if (StringUtil.isNotBlank(viewName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = escapeLiteral(triple.getLeft());
			sql = StringUtil.build(sql, " AND VIEWNAME LIKE ", "'", viewName, "%'");
		}

		List<Table> tableModels = getForList(sql, page, new PostgreViewTableMapper(), DB_TYPE);
		List<String> tableNames = new ArrayList<>();
		for (Table table : tableModels) {
			tableNames.add(table.getName());
		}
		// One batched query for all names on the page, not one query per view.
		Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);

		// Names are matched ignoring case. A view with no column rows keeps whatever column list
		// the mapper gave it.
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table table : tableModels) {
				if (table.getName().equalsIgnoreCase(entry.getKey())) {
					table.setColumnList(entry.getValue());
				}
			}
		}

		return tableModels;
	}

	@Override
	protected Table getViewTableModel(String viewName) throws Exception {
		String sql = sqlAllView;
		if (StringUtil.isNotBlank(viewName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, viewName, null, null);
			viewName = escapeLiteral(triple.getLeft());
			// The clause is added before String.format fills in the schema, which is the reverse
			// of the order used in the listing methods.
			sql = StringUtil.build(sql, " and VIEWNAME LIKE '", viewName, "'");
		}
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		sql = String.format(sql,getSchemaName(alias));
		// getForListWithoutTenant, inherited from the base class, is given a fresh DefaultPage
		// here.
		List<Table> tableModels = getForListWithoutTenant(sql, new DefaultPage(), new PostgreViewNameMapper(), DB_TYPE);
		List<String> tableNames = new ArrayList<>();
		for (Table table : tableModels) {
			tableNames.add(table.getName());
		}
		Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);

		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table table : tableModels) {
				if (table.getName().equalsIgnoreCase(entry.getKey())) {
					table.setColumnList(entry.getValue());
				}
			}
		}
		// With no match, this returns an empty DefaultTable, not null.
		return tableModels != null && tableModels.size() > 0 ? tableModels.get(0) : new DefaultTable();
	}

	/**
	 * 批量读取表字段定义
	 *
	 * @param tableNames
	 * @return
	 */
	private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {

		// The result is keyed by table name as read from each column row, and each table's list
		// keeps the query's order.
		String sql = SQL_GET_COLUMNS_BATCH;

		Map<String, List<Column>> map = new HashMap<String, List<Column>>();

		// An empty or missing name list returns an empty map before any SQL is built or run.
		if (BeanUtils.isEmpty(tableNames)) {
			return map;
		}

		StringBuilder tableNameBuffer = new StringBuilder();
		// Builds a quoted list: names a and b give 'a','b', and the IN clause becomes " AND
		// TABLE_NAME IN ('a','b') ".
		for (String str : tableNames) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, str, null, null);
			str = escapeLiteral(triple.getLeft());
			tableNameBuffer.append("'").append(str).append("',");
		}
		// Drops the trailing comma; the list is known to be non-empty here, so at least one
		// character exists.
		tableNameBuffer.setLength(tableNameBuffer.length() - 1);
		String tableSql = StringUtil.build(" AND TABLE_NAME IN (", tableNameBuffer.toString(), ") ");
		String alias = getCurrentAlias();
		if (StringUtil.isBlank(alias)) {
			alias = DbContextHolder.getDataSource();
		}
		String schema = this.getSchemaName(alias);
		// The format arguments go in placeholder order: the schema first, then the IN clause.
		sql = String.format(sql, schema, tableSql);
		List<Column> columnModels = jdbcTemplate.query(sql, new PostgreSQLColumnMap());

		// Groups the flat column rows into one list per table, creating the list the first time a
		// table name appears.
		for (Column columnModel : columnModels) {
			String tableName = columnModel.getTableName();
			if (map.containsKey(tableName)) {
				map.get(tableName).add(columnModel);
			} else {
				List<Column> cols = new ArrayList<Column>();
				cols.add(columnModel);
				map.put(tableName, cols);
			}

		}
		return map;
	}

	// Maps a database type name onto number, date or varchar. The checks run in order, so the
	// first substring that matches wins.
	@Override
	public String getType(String type) {

		type = type.toLowerCase();
		// int[248] must match the whole lowercased string, so int4 gives number but integer does
		// not. numeric, float8 and anything containing number also give number.
		if (type.indexOf("number") > -1 || type.indexOf("numeric") > -1 || type.indexOf("float") > -1 || type.matches("int[248]")) {
			return "number";
		}
		// For example, timestamp, date and timetz give date.
		if (type.indexOf("date") > -1 || type.indexOf("time") > -1) {
			return "date";
		}
		// bpchar and varchar reach this branch; text, bool, json and other types fall through to
		// the same varchar default.
		if (type.indexOf("char") > -1) {
			return "varchar";
		}

		return "varchar";
	}

	@Override
	public void setType(String dbtype, int length, int precision, int scale, Column fieldMeta) {
	}

	// Doubles each single quote so the value can sit inside a quoted SQL literal, for example
	// O'Brien becomes O''Brien; null is returned as null.
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 获取Schema名称
	 *
	 * @param alias
	 */
	private String getSchemaName(String alias){
		// Takes the alias's configured schema; with tenancy on, a non-blank tenant schema takes
		// its place.
		String schema = DbUtil.getDBSchemaByAlias(alias);
		if (TenantUtil.isTenantEnabled()) {
			String realSchemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(TenantContext.getCurrentTenantId(),TenantUtil.getProviderId());
			schema = StringUtil.isNotBlank(realSchemaName) ? realSchemaName : schema;
		}
		return schema;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected <T> List<T> getForList(String sql, Page page, Class<T> elementType, String dbType) throws Exception {
		OperatorParamter[] paramters = new OperatorParamter[1];
		paramters[0] = new OperatorParamter("dbType", getDbType());
		if (page != null) {
			int pageSize = page.getPageSize();
			int offset = page.getStartIndex();
			Dialect dialect = DatabaseFactory.getDialect(dbType);
			String pageSql = dialect.getLimitString(sql, offset, pageSize);

			if (TenantUtil.isTenantEnabled()) {
				String tenantId = TenantContext.getCurrentTenantId();
				String schemaName = null;
				try {
					// The ignore flag is set only for the schema lookup, and the finally block
					// clears it even if the lookup throws.
					TenantContext.ignoreOne(true);
					schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId,TenantUtil.getProviderId());
				} finally {
					TenantContext.clearIgnoreOne();
				}

				// The schema type is read outside the ignore window, after the flag has been
				// cleared.
				String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId,TenantUtil.getProviderId());
				if ("table".equalsIgnoreCase(schemaType)) {
					// 以不带schema方式进行处理
					pageSql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, pageSql, paramters);
				}else if(StringUtil.isNotBlank(schemaName)){
					// 以带schema方式进行处理
					pageSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, pageSql, paramters);
				}
			}

			String totalSql = dialect.getCountString(sql);

			if (TenantUtil.isTenantEnabled()) {
				String tenantId = TenantContext.getCurrentTenantId();
				String schemaName = null;
				try {
					TenantContext.ignoreOne(true);
					schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId,TenantUtil.getProviderId());
				} finally {
					TenantContext.clearIgnoreOne();
				}

				String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId,TenantUtil.getProviderId());
				if ("table".equalsIgnoreCase(schemaType)) {
					// 以不带schema方式进行处理
					totalSql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, totalSql, paramters);
				}else if(StringUtil.isNotBlank(schemaName)){
					// 以带schema方式进行处理
					totalSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, totalSql, paramters);
				}
			}

			List<T> list = jdbcTemplate.queryForList(pageSql, elementType);
			Integer total = jdbcTemplate.queryForObject(totalSql, Integer.class);
			// A null count becomes 0; the PageList carries the page number, the page size and the
			// total.
			return new PageList(list, new PageResult(page.getPageNo(), pageSize, Objects.isNull(total) ? 0 : total));
		} else {
			// 查全部
			if (TenantUtil.isTenantEnabled()) {
				String tenantId = TenantContext.getCurrentTenantId();
				String schemaName = null;
				try {
					TenantContext.ignoreOne(true);
					schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId,TenantUtil.getProviderId());
				} finally {
					TenantContext.clearIgnoreOne();
				}

				String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId,TenantUtil.getProviderId());
				if ("table".equalsIgnoreCase(schemaType)) {
					// 以不带schema方式进行处理
					sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
				}else if(StringUtil.isNotBlank(schemaName)){
					// 以带schema方式进行处理
					sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
				}
			}
			// Unpaged path: every row of the tenant-rewritten SQL is returned as a plain list.
			return jdbcTemplate.queryForList(sql, elementType);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected <T> List<T> getForList(String sql, Page page, RowMapper<T> rowMapper, String dbType) throws Exception {
		OperatorParamter[] paramters = new OperatorParamter[1];
		paramters[0] = new OperatorParamter("dbType", getDbType());
		if (page != null) {
			int pageSize = page.getPageSize();
			int offset = page.getStartIndex();
			Dialect dialect = DatabaseFactory.getDialect(dbType);
			String pageSql = dialect.getLimitString(sql, offset, pageSize);

			if (TenantUtil.isTenantEnabled()) {
				String tenantId = TenantContext.getCurrentTenantId();
				String schemaName = null;
				try {
					TenantContext.ignoreOne(true);
					schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId,TenantUtil.getProviderId());
				} finally {
					TenantContext.clearIgnoreOne();
				}

				String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId,TenantUtil.getProviderId());
				if ("table".equalsIgnoreCase(schemaType)) {
					// 以不带schema方式进行处理
					pageSql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, pageSql, paramters);
				} else if (StringUtil.isNotBlank(schemaName)) {
					// 以带schema方式进行处理
					pageSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, pageSql, paramters);
				}
			}

			String totalSql = dialect.getCountString(sql);
			if (TenantUtil.isTenantEnabled()) {
				String tenantId = TenantContext.getCurrentTenantId();
				String schemaName = null;
				try {
					TenantContext.ignoreOne(true);
					schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId,TenantUtil.getProviderId());
				} finally {
					TenantContext.clearIgnoreOne();
				}

				String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId,TenantUtil.getProviderId());
				if ("table".equalsIgnoreCase(schemaType)) {
					// 以不带schema方式进行处理
					totalSql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, totalSql, paramters);
				}else if(StringUtil.isNotBlank(schemaName)){
					// 以带schema方式进行处理
					totalSql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, totalSql, paramters);
				}
			}
			List<T> list = jdbcTemplate.query(pageSql, rowMapper);
			Integer total = jdbcTemplate.queryForObject(totalSql, Integer.class);
			// The total again comes from the COUNT of the unpaged SQL, and a null count is stored
			// as 0.
			return new PageList(list, new PageResult(page.getPageNo(), pageSize, Objects.isNull(total) ? 0 : total));
		} else {
			// 查全部
			if (TenantUtil.isTenantEnabled()) {
				String tenantId = TenantContext.getCurrentTenantId();
				String schemaName = null;
				try {
					TenantContext.ignoreOne(true);
					schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId,TenantUtil.getProviderId());
				} finally {
					TenantContext.clearIgnoreOne();
				}

				String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId,TenantUtil.getProviderId());
				if ("table".equalsIgnoreCase(schemaType)) {
					// 以不带schema方式进行处理
					sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
				}else if(StringUtil.isNotBlank(schemaName)){
					// 以带schema方式进行处理
					sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
				}
			}
			// Unpaged path: returns every mapped row with no PageList wrapper.
			return jdbcTemplate.query(sql, rowMapper);
		}
	}
}
