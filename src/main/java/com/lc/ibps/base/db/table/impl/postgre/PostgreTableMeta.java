/*
 * Reads PostgreSQL catalog metadata (ordinary tables, their comments, columns, primary keys) for a
 * schema resolved from a data source alias or, with tenants enabled, from the tenant's real
 * schema, and maps the rows into Table and Column models. Every incoming table name first goes
 * through DbQueryUtil.special, is usually lower-cased, and has its quotes doubled by escapeLiteral
 * before being formatted into one of the SQL templates; the schema is sometimes bound as a "?"
 * parameter and sometimes written into the SQL text. The batch paths build a quoted IN list, run
 * SQL_GET_COLUMNS_BATCH once, group the columns by table name and attach each group to the table
 * whose name matches ignoring case. getTableModelByName adds tenant name filtering and paging
 * through a dialect that is created once and then kept. getColumnType maps the framework's generic
 * column types to PostgreSQL DDL types.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.mybatis.support.SQLHelp;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.PostgrePKMap;
import com.lc.ibps.base.db.table.colmap.PostgrePKMapper;
import com.lc.ibps.base.db.table.colmap.PostgreSQLColumnMap;
import com.lc.ibps.base.db.table.colmap.PostgreTableMap;
import com.lc.ibps.base.db.table.colmap.PostgreTableMapper;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * PostgreSQL数据库元数据。
 *
 */
public class PostgreTableMeta extends BaseTableMeta {
	/**
	 * Used only for debug logging of the generated primary key and column SQL.
	 */
	private static Logger logger = LoggerFactory.getLogger(PostgreTableMeta.class);

	/**
	 * 主键SQL
	 */
	private static final String pkSql = "SELECT \tpg_attribute.attname AS column_name"
			+ ",\tpg_type.typname AS typename"
			+ ",\tpg_constraint.conname AS pk_name "
			+ " FROM \tpg_constraint "
			+ " INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid "
			+ " INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid "
			+ " AND pg_attribute.attnum = ANY ( pg_constraint.conkey )"
			+ " INNER JOIN pg_type ON pg_type.oid = pg_attribute.atttypid "
			+ " WHERE \tpg_class.relname = '%s' AND pg_class.relnamespace = ( SELECT oid FROM pg_namespace WHERE nspname = ? ) "
			+ " AND pg_constraint.contype = 'p'";

	/**
	 * 获取表注释。<br>
	 * <p>
	 * 1.表名<br>
	 * 2.注释<br>
	 * </p>
	 */
	private static final String sqlTableComment = "select tt.tabname table_name, cast(obj_description(tt.oid,'pg_class') as varchar) as comments "
			+ "from ( "
			+ "select relname as tabname, MIN(oid) oid from pg_class c "
			+ "where relkind = 'r' and relname = '%s' and relnamespace = ( SELECT oid FROM pg_namespace WHERE nspname = ? ) "
			+ "GROUP BY relname ) tt";

	/**
	 * <pre>
	 * 获取表字段信息列表。
	 * 返回字段包含：
	 * 1.表名
	 * 2.列名
	 * 3.字段类型
	 * 4.长度
	 * 5.精度
	 * 6.标度
	 * 7.列注释
	 * 8.是否可以为空（YES 可以 NO 不可以）
	 * 9.列序号
	 * 10.是否主键(1:主键  0:非主键0)
	 * 11.是否外键(1:外键  0:非外键0)
	 * 12.是否索引(1:索引  0:非索引0)
	 *
	 * </pre>
	 */
	private static final String SQL_GET_COLUMNS = "SELECT tt.* from (SELECT DISTINCT TABLE_NAME table_name,"
			+ "COLUMN_NAME column_name,udt_name data_type,"
			+ "character_maximum_length length,numeric_precision precisions,numeric_scale scale,"
			+ "d.comment column_comment,is_nullable,dtd_identifier,"
			+ "(select count(*) "
			+ " from pg_constraint "
			+ " inner join pg_class on pg_constraint.conrelid = pg_class.oid "
			+ " inner join pg_attribute "
			+ " on pg_attribute.attrelid = pg_class.oid and "
			+ " pg_attribute.attnum = ANY(pg_constraint.conkey) "
			+ " where pg_class.relname = table_name and pg_class.relnamespace = (SELECT oid FROM pg_namespace WHERE nspname = table_schema) "
			+ " and pg_constraint.contype='p' "
			+ " and COLUMN_NAME = pg_attribute.attname) is_pk,"
			+ "(select count(*) from "
			+ " pg_constraint inner join pg_class "
			+ " on pg_constraint.conrelid = pg_class.oid "
			+ " inner join pg_attribute on pg_attribute.attrelid = pg_class.oid "
			+ " and "
			+ " pg_attribute.attnum = ANY(pg_constraint.conkey) "
			+ " where pg_class.relname = table_name and pg_class.relnamespace = (SELECT oid FROM pg_namespace WHERE nspname = table_schema) "
			+ " and pg_constraint.contype='f' "
			+ " and COLUMN_NAME = pg_attribute.attname) is_fk, "
			+ "( select count(*) from "
			+ " pg_statio_all_indexes inner join pg_class "
			+ " on pg_statio_all_indexes.relid = pg_class.oid  "
			+ " inner join pg_attribute on pg_attribute.attrelid = pg_statio_all_indexes.indexrelid "
			+ " where pg_class.relname = table_name and pg_class.relnamespace = (SELECT oid FROM pg_namespace WHERE nspname = table_schema) "
			+ " and COLUMN_NAME = pg_attribute.attname) is_idx "
			+ "from information_schema.columns "
			+ "LEFT JOIN "
			+ "(SELECT c.relname, c.relnamespace, col_description(a.attrelid,a.attnum) as comment,a.attname as name "
			+ "FROM pg_class as c,pg_attribute as a "
			+ "where a.attrelid = c.oid and a.attnum>0) d "
			+ "ON d.relname = TABLE_NAME and d.relnamespace = (SELECT oid FROM pg_namespace WHERE nspname = table_schema) and d.name = COLUMN_NAME "
			+ "where  table_schema='%s' "
			+ " and  lower(table_name)=lower('%s')) tt "
			+ "order by to_number(tt.dtd_identifier,'999')";
	/**
	 * Batch form of SQL_GET_COLUMNS. Instead of correlated counts per column, it joins pre-grouped
	 * pk, fk and idx counts by table and column name, so columns without a match get NULL rather
	 * than 0. The second %s must be empty or start with " AND".
	 */
	private final static String SQL_GET_COLUMNS_BATCH = "SELECT tt.* from (SELECT DISTINCT TABLE_NAME table_name,"
            + "COLUMN_NAME column_name,udt_name data_type,"
            + "character_maximum_length length,numeric_precision precisions,numeric_scale scale,"
            + "d.comment column_comment,is_nullable,dtd_identifier, is_pk, is_fk,  is_idx "
            + "from information_schema.columns "
            + "LEFT JOIN "
            + "(SELECT c.relname, c.relnamespace, col_description(a.attrelid,a.attnum) as comment,a.attname as name "
            + "FROM pg_class as c,pg_attribute as a "
            + "where a.attrelid = c.oid and a.attnum>0) d "
            + "ON d.relname = TABLE_NAME and d.relnamespace = (SELECT oid FROM pg_namespace WHERE nspname = table_schema) and d.name = COLUMN_NAME "

            + "LEFT JOIN (" +
            "       SELECT" +
            "           pg_class.relname relname, pg_class.relnamespace," +
            "           pg_attribute.attname attname," +
            "           COUNT ( * ) is_pk" +
            "        FROM" +
            "           pg_constraint" +
            "           INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid" +
            "           INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid " +
            "           AND pg_attribute.attnum = ANY ( pg_constraint.conkey )" +
            "        WHERE" +
            "           pg_constraint.contype = 'p'" +
            "        GROUP BY" +
            "           pg_class.relname, pg_class.relnamespace," +
            "           pg_attribute.attname" +
            "        ) pk ON pk.relname = TABLE_NAME AND pk.relnamespace = (SELECT oid FROM pg_namespace WHERE nspname = table_schema)" +
            "        AND COLUMN_NAME = pk.attname" +

            "       LEFT JOIN (" +
            "       SELECT" +
            "           pg_class.relname relname, pg_class.relnamespace," +
            "           pg_attribute.attname attname," +
            "           COUNT ( * ) is_fk" +
            "        FROM" +
            "           pg_constraint" +
            "           INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid" +
            "           INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid " +
            "           AND pg_attribute.attnum = ANY ( pg_constraint.conkey )" +
            "        WHERE" +
            "           pg_constraint.contype = 'f'" +
            "        GROUP BY" +
            "           pg_class.relname, pg_class.relnamespace," +
            "           pg_attribute.attname" +
            "        ) fk ON fk.relname = TABLE_NAME AND fk.relnamespace = (SELECT oid FROM pg_namespace WHERE nspname = table_schema)" +
            "        AND COLUMN_NAME = fk.attname" +

            "       LEFT JOIN (" +
            "       SELECT" +
            "           pg_class.relname relname, pg_class.relnamespace," +
            "           pg_attribute.attname attname," +
            "           COUNT ( * ) is_idx" +
            "        FROM" +
            "           pg_statio_all_indexes" +
            "           INNER JOIN pg_class ON pg_statio_all_indexes.relid = pg_class.oid" +
            "           INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_statio_all_indexes.indexrelid" +
            "        GROUP BY" +
            "           pg_class.relname, pg_class.relnamespace," +
            "           pg_attribute.attname" +
            "        ) idx ON idx.relname = TABLE_NAME AND idx.relnamespace = (SELECT oid FROM pg_namespace WHERE nspname = table_schema)" +
            "        AND COLUMN_NAME = idx.attname " +
            "where  table_schema='%s' "
            + " %s) tt "
            + "order by to_number(tt.dtd_identifier,'999')";

	/**
	 * Same constraint query as pkSql, but for many tables at once. The %s must be a
	 * comma-separated list of quoted names, and each name is compared against relname.
	 */
	private static final String SQL_GET_PK_COLUMNS_BATCH = "SELECT pg_class.relname AS table_name, pg_attribute.attname AS column_name FROM pg_constraint "
			+ " INNER JOIN pg_class ON pg_constraint.conrelid = pg_class.oid "
			+ " INNER JOIN pg_attribute ON pg_attribute.attrelid = pg_class.oid AND pg_attribute.attnum = ANY ( pg_constraint.conkey )"
			+ " WHERE pg_class.relname IN (%s) AND pg_constraint.contype = 'p' AND pg_class.relnamespace = ( SELECT oid FROM pg_namespace WHERE nspname = ? )";
			
	/**
	 * This value is also the key passed to DatabaseFactory.getDialect when paging, and the dbType
	 * operator parameter used in tenant SQL rewriting.
	 */
	@Override
	public String getDbType() {
		return "postgres";
	}

	/**
	 * Runs the unfiltered table list for the current schema; the schema counts as empty when no
	 * row with relkind 'r' comes back.
	 */
	@Override
	public boolean isEmpty() {
		// An empty part adds no extra condition, so every ordinary table in the schema is listed.
		String sql = getAllTableSql(getSchemaName(getCurrentAlias()),"");
        List<Map<String,String>> list=jdbcTemplate.query(sql, new PostgreTableMap());
        return BeanUtils.isEmpty(list);
	}

	/**
	 * Returns table name to comment for tables whose lower-cased name contains the lower-cased
	 * input, in query order because the map is a LinkedHashMap. A blank name lists all tables. For
	 * example, "User" gives the condition " AND LOWER(relname) LIKE '%user%'".
	 */
	public Map<String, String> getTablesByName(String tableName) {
		String sql;
		if (StringUtil.isNotBlank(tableName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
			tableName = triple.getLeft();
			sql = getAllTableSql(getSchemaName(getCurrentAlias()),StringUtil.build(" AND LOWER(relname) LIKE '%",escapeLiteral(tableName.toLowerCase()), "%'"));
		} else {
			sql = getAllTableSql(getSchemaName(getCurrentAlias()),"");
		}
	    List<Map<String,String>> list=jdbcTemplate.query(sql, new PostgreTableMap());
	    Map<String, String> map = new LinkedHashMap<String, String>();
	    // The "name" and "comments" keys are those of the rows PostgreTableMap builds; a repeated
	    // name would overwrite the earlier comment.
	    for (int i = 0; i < list.size(); i++) {
	    	@SuppressWarnings("rawtypes")
			Map tmp = list.get(i);
	    	String name = (String) tmp.get("name");
	    	String comments = (String) tmp.get("comments");
	    	map.put(name, comments);
	    }
	    return map;
	}

	/**
	 * Same result shape as the single-name lookup, but matches the exact lower-cased names in the
	 * list instead of a substring.
	 */
	public Map<String, String> getTablesByName(List<String> names) {
		StringBuffer sb = new StringBuffer();
		 for (String name : names) {
			 // Each name becomes a quoted, quote-doubled literal followed by a comma, e.g. ["A",
			 // "b'c"] gives "'A','b''c',".
			 sb.append("\'");
			 Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name,null,null);
			 name = triple.getLeft();
			 sb.append(escapeLiteral(name));
			 sb.append("\',");
		 }
		 // Drops the trailing comma; the list must be non-empty, since with no names the buffer is
		 // empty and deleteCharAt(-1) throws StringIndexOutOfBoundsException.
		 sb.deleteCharAt(sb.length()-1);
	     // Lower-casing the whole list after quoting only changes the names, because quotes and
	     // commas have no case; "'A','b''c'" becomes "'a','b''c'".
	     String sql = getAllTableSql(getSchemaName(getCurrentAlias()),StringUtil.build(" AND  LOWER(relname) IN (", sb.toString().toLowerCase(), ")"));
	     List<?> list = jdbcTemplate.query(sql, new PostgreTableMap());
	     Map<String, String> map = new LinkedHashMap<String, String>();
	     for (int i = 0; i < list.size(); i++) {
	    	 @SuppressWarnings("rawtypes")
			 Map tmp = (Map) list.get(i);
	    	 String name = (String) tmp.get("name");
	    	 String comments = (String) tmp.get("comments");
	    	 map.put(name, comments);
	     }
	     return map;
	}
	
	/**
	 * Builds the same IN list as the name-to-comment lookup, maps the matching rows to Table
	 * models, then fetches all their columns in one batch query and attaches them. The list must
	 * be non-empty for the same trailing-comma reason.
	 */
	public List<Table> findTablesByName(List<String> names) {
		StringBuffer sb = new StringBuffer();
		 for (String name : names) {
			 sb.append("\'");
			 Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name,null,null);
			 name = triple.getLeft();
			 sb.append(escapeLiteral(name));
			 sb.append("\',");
		 }
		 sb.deleteCharAt(sb.length()-1);
	     String sql = getAllTableSql(getSchemaName(getCurrentAlias()),StringUtil.build(" AND  LOWER(relname) IN (", sb.toString().toLowerCase(), ")"));
	     List<Table> tableModels=jdbcTemplate.query(sql, new PostgreTableMapper());
	     Map<String, List<Column>> tableColumnsMap=getColumnsByTableName(names);
		// Column groups are keyed by the table name from information_schema, so they are matched
		// to models ignoring case; a table with no column rows keeps the column list the mapper
		// gave it.
		for (Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table model : tableModels) {
				if (model.getName().equalsIgnoreCase(entry.getKey())) {
					model.setColumnList(entry.getValue());
				}
			}
		}
	    return tableModels;
	}

	
	
	@Override
	public Table getTableByName(String tableName) {
		// A null alias makes getSchemaName fall back to the alias of this meta object.
		return getTableByName(null, tableName);
	}

	@Override
	public Table getTableByName(String alias, String tableName) {
		// The name is normalised once here and passed lower-cased to both lookups, so the table
		// comment and the columns come from the same schema via the same alias.
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName = triple.getLeft();
		tableName = tableName.toLowerCase();
		Table model = getTable(alias, tableName);
		List<Column> columnList = getColumnsByTableName(alias, tableName);
		model.setColumnList(columnList);
		return model;
	}

	/**
	 * Expects exactly one key column: queryForObject throws EmptyResultDataAccessException for a
	 * table with no primary key and IncorrectResultSizeDataAccessException for a composite key.
	 * The null check only covers a mapper that returns null.
	 */
	private String getPkColumn(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName = triple.getLeft();
		tableName = tableName.toLowerCase();
		// The %s in pkSql receives the table name; its "?" is the schema name, bound as a
		// parameter in the query call.
		String sql = String.format(pkSql, escapeLiteral(tableName));
		if (logger.isDebugEnabled()) {
			logger.debug("fetch pk sql ==> {}", sql);
		}
		String rtn = jdbcTemplate.queryForObject(sql, new PostgrePKMapper(), getSchemaName(getCurrentAlias()));
		if (rtn == null) {
			return "";
		}
		return rtn;
	}
	
	/**
	 * Multi-row form of getPkColumn, giving one element per column joined to the primary key
	 * constraint, so composite keys are supported.
	 */
	private  List<String> getPkColumns(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName = triple.getLeft();
		tableName = tableName.toLowerCase();
		String sql = String.format(pkSql, escapeLiteral(tableName));
		if (logger.isDebugEnabled()) {
			logger.debug("fetch pk sql ==> {}", sql);
		}
		// Returns an empty list when there is no primary key.
		return jdbcTemplate.query(sql, new PostgrePKMapper(), getSchemaName(getCurrentAlias()));
	}

	/**
	 * Builds a DefaultTable named with the lower-cased name. Its comment is the table-level
	 * comment when that comment is non-blank; otherwise it is the table name itself.
	 */
	private Table getTable(String alias, String tblName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tblName,null,null);
		tblName = triple.getLeft();
		String tableName = tblName.toLowerCase();
		// 获取注释
		String sql = String.format(sqlTableComment, escapeLiteral(tableName));
        Table tableModel = new DefaultTable();
        tableModel.setName(tableName);
		// 注释
		String comment = tableName;
		try {
			// sqlTableComment groups by relname, so at most one row comes back; queryForMap throws
			// when there is none, which the catch below handles.
			Map<String, Object> tableMap = jdbcTemplate.queryForMap(sql, getSchemaName(alias));
			if (BeanUtils.isNotEmpty(tableMap)) {
				String tableComment = MapUtil.getString(tableMap, "comments");
				if (StringUtil.isNotBlank(tableComment)) {
					comment = tableComment;
				}
			}
		} catch (DataAccessException e) {
			// A missing table or comment row leaves the default comment in place; any other data
			// access failure is rethrown to the caller.
			if (!ExceptionUtil.isCausedBy(e, EmptyResultDataAccessException.class)) {
				throw e;
			}
		}
		
		tableModel.setComment(comment);
		if (BeanUtils.isEmpty(tableModel)) {
			tableModel = new DefaultTable();
		}
		return tableModel;
	}

	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		return getColumnsByTableName(null, tableName);
	}

	/**
	 * Formats SQL_GET_COLUMNS with the schema first and the escaped name second. The template
	 * compares lower(table_name) with lower(name), so the match ignores case. Rows come ordered by
	 * dtd_identifier read as a number, i.e. column position, and is_pk, is_fk and is_idx are
	 * counts rather than flags.
	 */
	@Override
	public List<Column> getColumnsByTableName(String alias, String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName = triple.getLeft();
		tableName = tableName.toLowerCase();
		String schema = getSchemaName(alias);
		String sql = String.format(SQL_GET_COLUMNS, schema, escapeLiteral(tableName));
		if (logger.isDebugEnabled()) {
			logger.debug("fetch column==>{}", sql);
		}
		return jdbcTemplate.query(sql, new PostgreSQLColumnMap());
	}
	
	/**
	 * Batch column lookup for many tables in one query. An empty or null list returns an empty map
	 * without touching the database.
	 */
	private Map<String, List<Column> > getColumnsByTableName(List<String> tableNames) {
		String sql = SQL_GET_COLUMNS_BATCH;
		Map<String, List<Column>> map = new HashMap<String, List<Column> >();
		if(BeanUtils.isEmpty(tableNames)){
			return map;
		}
		StringBuilder sqlBuilder = new StringBuilder();
		for (String str : tableNames) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, str,null,null);
			str = triple.getLeft();
			sqlBuilder.append("\'").append(escapeLiteral(str)).append("\',");
		}
		// Removes the trailing comma; the list is non-empty here because of the early return
		// above.
		sqlBuilder.setLength(sqlBuilder.length()-1);
		// Like the table lookups, names are compared lower-cased.
		String tableSql = StringUtil.build(" AND LOWER(TABLE_NAME) IN (",sqlBuilder.toString().toLowerCase(),") ");
		// When no alias is set for this meta object, the data source currently held by
		// DbContextHolder decides the schema.
		String alias = getCurrentAlias();
		if(StringUtil.isBlank(alias)){
			alias = DbContextHolder.getDataSource();
		}
		String schema = getSchemaName(alias);
		// The first %s takes the schema literal and the second the " AND ..." condition, matching
		// the template's requirement that the second slot be empty or start with " AND".
		sql = String.format(sql, schema, tableSql);
		List<Column> columnModels=jdbcTemplate.query(sql, new PostgreSQLColumnMap());
		// Groups columns under the table name as information_schema spells it. Within each list,
		// columns keep the query's dtd_identifier order; the order of tables in the HashMap is not
		// defined.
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

	/**
	 * Lists tables whose name contains the given text, optionally filtered for a row-sharing
	 * tenant and paged, and optionally filled with columns. When a page is given the result is a
	 * PageList carrying the page totals.
	 */
	public List<Table> getTableModelByName(boolean needColumn, String tableName, Page page) {
		String sql;
		
		if (StringUtil.isNotBlank(tableName)) {
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
			tableName = triple.getLeft();
			sql = getAllTableSql(getSchemaName(getCurrentAlias()),StringUtil.build(" AND  LOWER(relname) LIKE '%",escapeLiteral(tableName.toLowerCase()),"%'"));
		} else {
			sql = getAllTableSql(getSchemaName(getCurrentAlias()),"");
		}
		
		// saas模式多租户支持时，需要过滤表
		if(TenantUtil.isTenantEnabled() && !TenantContext.isPortalUser() && !TenantContext.isTenantDatasource()) { // 租户环境并且行共享才处理
			StringBuilder sqlBuilder = new StringBuilder(sql);
			Map<String, Object> tenant = (Map)TenantContext.getTenant();
			String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenant.get("id").toString(), TenantUtil.getProviderId());
			if("table".equalsIgnoreCase(schemaType)) {
				sqlBuilder.append(" WHERE ( LOWER(relname) LIKE 'ibps_%' OR LOWER(relname) LIKE 'act_%' OR LOWER(relname) LIKE 'demo_%'");
				sqlBuilder.append(" OR LOWER(relname) LIKE '").append(AppUtil.getProperty("business.table.profix",String.class)).append("%'");
				sqlBuilder.append(" OR LOWER(relname) LIKE '").append(tenant.get("code")).append("_%')");
				sql = sqlBuilder.toString();
				sqlBuilder.setLength(0);
			} 
		}
		
		
		PageResult pageResult = null;
		// 分页
		if(BeanUtils.isNotEmpty(page)){
			// The dialect field is created on the first paged call from getDbType() and reused
			// afterwards; any creation failure is wrapped in BaseException.
			if(BeanUtils.isEmpty(dialect)){
				try {
					dialect = DatabaseFactory.getDialect(getDbType());
				} catch (Exception e) {
					throw new BaseException(e);
				}
			}
			// The count runs on the filtered SQL before the limit is applied, so the page total
			// reflects all matching tables, not just one page.
			int count = SQLHelp.getCount(sql, dialect, jdbcTemplate);
			pageResult = new PageResult(page.getPageNo(),page.getPageSize(),count);
	
			// With offset support, rows start at page.getStartIndex() for page size rows;
			// otherwise offset 0 is passed with the page size as the limit.
			if (dialect.supportsLimitOffset()) {
				sql = dialect.getLimitString(sql, page.getStartIndex().intValue(), page.getPageSize().intValue());
			} else {
				sql = dialect.getLimitString(sql, 0, page.getPageSize().intValue());
			}
		}
		
		List<Table> tableModels=jdbcTemplate.query(sql, new PostgreTableMapper());
		// Columns for all tables on the page are fetched by one batch query, then matched to
		// models by name ignoring case.
		if(needColumn){
			List<String> tableNames = new ArrayList<String>();
			for (Table model : tableModels) {
				tableNames.add(model.getName());
			}
			Map<String,List<Column>> tableColumnsMap=getColumnsByTableName(tableNames);
			for (Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
				for (Table model : tableModels) {
					if (model.getName().equalsIgnoreCase(entry.getKey())) {
						model.setColumnList(entry.getValue());
					}
				}
			}
		}
		// Returned as the same List type so callers that ignore paging still work, while paged
		// callers can read PageResult from the PageList.
		if(BeanUtils.isNotEmpty(pageResult)){
			return new PageList<Table>(tableModels,pageResult);
		}
		return tableModels;
	}
	
	@Override
	public List<Table> getTableModelByName(String tableName) {
		// Unpaged form that always includes columns.
		return getTableModelByName(true, tableName, null);
	}

	
	/**
	 * Primary key columns for one table. With tenancy on, the pkSql text may first be rewritten
	 * for the tenant; the "?" is then still bound to getSchemaName.
	 */
	@Override
	public List<String> getPKColumns(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName = triple.getLeft();
		tableName = tableName.toLowerCase();
		String sql = String.format(pkSql, escapeLiteral(tableName));
	    OperatorParamter[] paramters = new OperatorParamter[] { new OperatorParamter("dbType", getDbType()) };
		if(TenantUtil.isTenantEnabled()){
			String tenantId = TenantContext.getCurrentTenantId();
			String schemaName = null;
			try {
				// 获取真实schema名称
				TenantContext.ignoreOne(true);
				schemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
			} finally {
				TenantContext.clearIgnoreOne();
			}
			String schemaType = TenantUtil.TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
			// Tenants of schema type "table" get createTenantSql; other tenants are rewritten for
			// their real schema, and only when that name is non-blank, with the dbType parameter
			// passed along.
			if("table".equalsIgnoreCase(schemaType)) {
				sql = TenantUtil.TenantSchemaDmlUtil.createTenantSql(tenantId,sql);
			} else {
				if(StringUtil.isNotBlank(schemaName)) {
					sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql,paramters);
				}
			}
		}
		return jdbcTemplate.query(sql, new PostgrePKMapper(), getSchemaName(getCurrentAlias()));
	}

	/**
	 * Returns table name to its key column names for many tables at once. Unlike the other batch
	 * lookups, the names are not lower-cased, so they must match relname exactly. An empty list
	 * fails at deleteCharAt for the same trailing-comma reason.
	 */
	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		StringBuffer sb = new StringBuffer();
	    for (String name : tableNames) {
	   		sb.append("\'");
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name,null,null);
			name = triple.getLeft();
	   		sb.append(escapeLiteral(name));
	   		sb.append("\',");	
	    }
	   	sb.deleteCharAt(sb.length()-1);
		Map<String, List<String> > columnsMap = new HashMap<String, List<String> >();
		String sql  = String.format(SQL_GET_PK_COLUMNS_BATCH, sb.toString());
		List<Map<String,String>> maps=jdbcTemplate.query(sql, new PostgrePKMap(), getSchemaName(getCurrentAlias()));
		// Groups rows by the "name" key produced by PostgrePKMap, adding each "column" value to
		// that table's list; tables without a primary key are absent from the map.
		for (Map<String,String> map : maps) {
			if (columnsMap.containsKey(map.get("name"))) {
				columnsMap.get(map.get("name")).add(map.get("column"));
			} else {
				List<String> cols = new ArrayList<String>();
				cols.add(map.get("column"));
				columnsMap.put(map.get("name"), cols);
			}
		}
		return columnsMap;
	}

	
	/**
	 * Checks pg_tables for the lower-cased, escaped name.
	 */
	@Override
	public boolean isTableExist(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName,null,null);
		tableName = triple.getLeft();
		tableName = tableName.toLowerCase();
		StringBuffer sql=new StringBuffer();
		sql.append("select COUNT(1) from pg_tables t where t.tablename='").append(escapeLiteral(tableName)).append("'");
		// With tenants enabled the tenant's schema is used; otherwise the current schema of the
		// connection.
		if (TenantUtil.isTenantEnabledAll()) {
			sql.append(" and schemaname='").append(getSchemaName(getCurrentAlias())).append("'");
		} else {
			sql.append(" and schemaname=current_schema()");
		}
		Integer rtn=jdbcTemplate.queryForObject(sql.toString(), Integer.class);
		// A null count is treated as 0, so the result is just whether at least one matching row
		// exists.
		rtn=Optional.ofNullable(rtn).orElse(0);
		return rtn>0;
	}

	@Override
	public String getColumnType(Column column) {
		// Delegates with the column's own lengths; see the overload for the mapping.
		return getColumnType(column.getColumnType(), column.getCharLen(), column.getIntLen(), column.getDecimalLen());
	}

	/**
	 * Maps a generic type to PostgreSQL DDL. For example: "varchar" with charLen 50 gives
	 * VARCHAR(50); "number" with intLen 10 and decimalLen 2 gives NUMERIC(12,2), since precision
	 * is the total digit count; "int" with intLen 10 gives NUMERIC(10); date, time and timestamp
	 * all give TIMESTAMP; clob gives TEXT. Any other or null type gives VARCHAR(200).
	 */
	public String getColumnType(String columnType, int charLen, int intLen, int decimalLen) {
		if ("varchar".equals(columnType)) {
			return StringUtil.build("VARCHAR(", charLen, ')');
		} else if ("number".equals(columnType)) {
			return StringUtil.build("NUMERIC(", intLen + decimalLen, ",", decimalLen, ")");
		} else if ("date".equals(columnType)||"timestamp".equals(columnType)||"time".equals(columnType)) {
			return "TIMESTAMP";
		} else if ("int".equals(columnType)) {
			return StringUtil.build("NUMERIC(", intLen, ")");
		} else if("clob".equals(columnType)) {
			return "TEXT";
		}
		return "VARCHAR(200)";
	}
	
	/**
	 * Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. o'neil becomes
	 * o''neil; null stays null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	private String getSchemaName(String alias) {
		// Without an alias, the alias this meta was built for (TableMetaUtil), else the current data source.
		String schema = DbUtil.getDBSchemaByAlias(StringUtil.isBlank(alias) ? getCurrentAlias() : alias);
		// With tenancy on, a non-blank real schema for the current tenant replaces the alias's
		// schema; a blank one keeps the alias's schema.
		if(TenantUtil.isTenantEnabled()){
			String realSchemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
			if(StringUtil.isNotBlank(realSchemaName)){
				schema = realSchemaName;
			}
		} 
		return schema;
	}
	
	/**
	 * Builds the ordinary-table list (relkind 'r') for one schema. Part is inserted right after
	 * the relkind filter, so it must be empty or start with " AND"; the schema name is written in
	 * as a quoted literal. The LEFT JOIN with objsubid=0 picks the table-level comment rather than
	 * column comments, and gives a null comment for tables without one.
	 */
	private String getAllTableSql(String schemaName,String part){
		return StringUtil.build("SELECT A.relname AS table_name,"
				+ "pgde.description AS comments FROM ",
				"( SELECT relname, oid FROM pg_class WHERE relkind = 'r' "
				,part," AND relnamespace = ( SELECT oid FROM pg_namespace WHERE nspname = '"
				,schemaName, "' ) ) A " 
				+ "LEFT JOIN pg_description pgde ON pgde.objoid = A.oid AND pgde.objsubid=0"
				);
	}

}
