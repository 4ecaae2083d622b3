/*
 * Reads table, column and primary key metadata from the current Oracle user's dictionary views and
 * turns it into Table and Column models, name-to-comment maps and key column lists; it also maps
 * abstract column types to Oracle DDL types. Most name-based lookups first pass the name through
 * DbQueryUtil.special, then upper-case it, double its quotes and splice it into a SQL template
 * that compares against upper(table_name). Batch methods build one quoted IN list, run a single
 * query and group the rows by table name. findTablesByName and getTableModelByName then attach the
 * grouped columns to the table models by case-insensitive name. jdbcTemplate, dialect and
 * databaseCommonConfig come from the base class, and dialect is resolved lazily on the first paged
 * call.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.support.SQLHelp;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.colmap.OracleColumnMap;
import com.lc.ibps.base.db.table.colmap.OraclePKMap;
import com.lc.ibps.base.db.table.colmap.OraclePKMapper;
import com.lc.ibps.base.db.table.colmap.OracleTableMap;
import com.lc.ibps.base.db.table.colmap.OracleTableMapper;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.DbQueryUtil;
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
import java.util.Optional;

import org.apache.commons.lang3.tuple.Triple;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * 表元数据的操作类
 * <pre>
 * 功能说明：oracle类型的表元数据的操作类
 * </pre>
 */
public class OracleTableMeta extends BaseTableMeta {

	/**
	 * The %s receives an upper-cased, quote-escaped table name. The query yields one row per
	 * column of the table's 'P' constraint, so a composite key gives several rows.
	 */
	private static final String sqlPk = "select  column_name  from user_constraints c,user_cons_columns col  where c.constraint_name=col.constraint_name and c.constraint_type='P' and upper(c.table_name)='%s'";

	/**
	 * DECODE puts the table name in place of a null comment, so a row that is found always carries
	 * a non-null comments value.
	 */
	private static final String sqlTableComment = "select  TABLE_NAME,DECODE(COMMENTS,null,TABLE_NAME,comments) comments  from user_tab_comments  where table_type='TABLE' AND upper(table_name) ='%s'";

	/**
	 * One row per column in COLUMN_ID order. IS_PK, IS_FK and IS_IDX are counts, not flags: a
	 * column that appears in two indexes gets IS_IDX = 2. Columns are inner-joined to
	 * USER_COL_COMMENTS on both table and column name.
	 */
	private static final String SQL_GET_COLUMNS = "SELECT  \tA.TABLE_NAME TABLE_NAME,  \tA.COLUMN_NAME NAME,  \tA.DATA_TYPE TYPENAME,  \tA.DATA_LENGTH LENGTH,   \tA.DATA_PRECISION PRECISION,  \tA.DATA_SCALE SCALE,  \tA.DATA_DEFAULT DEFAULTVALUE,  \tA.NULLABLE,   \tDECODE(B.COMMENTS,NULL,A.COLUMN_NAME,B.COMMENTS) DESCRIPTION,  \t(  SELECT  COUNT(*)   FROM     \t    USER_CONSTRAINTS CONS,     \t    USER_CONS_COLUMNS CONS_C      \t   WHERE         CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     \t   AND CONS.CONSTRAINT_TYPE='P'     \t   AND CONS.TABLE_NAME=B.TABLE_NAME      \t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   \t ) AS IS_PK,  \t( SELECT COUNT(*)  FROM     \t    USER_CONSTRAINTS CONS,     \t   USER_CONS_COLUMNS CONS_C      \t WHERE      \t   CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     \t   AND CONS.CONSTRAINT_TYPE='R'     \t   AND CONS.TABLE_NAME=B.TABLE_NAME      \t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   \t ) AS IS_FK,      (  SELECT COUNT(*)       FROM \t       USER_IND_COLUMNS, \t       USER_INDEXES       WHERE \t      USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME     \t  AND USER_IND_COLUMNS.TABLE_NAME=B.TABLE_NAME        AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME      ) AS IS_IDX FROM  USER_TAB_COLUMNS A,  \tUSER_COL_COMMENTS B   WHERE   \tA.COLUMN_NAME=B.COLUMN_NAME  \tAND A.TABLE_NAME = B.TABLE_NAME AND upper(A.TABLE_NAME)='%s'  ORDER BY A.COLUMN_ID";

	/**
	 * Has no table filter and no ORDER BY. The caller appends an "AND upper(A.TABLE_NAME) IN
	 * (...)" clause, so rows from different tables can come back interleaved.
	 */
	private static final String SQL_GET_COLUMNS_BATCH = "SELECT  \tA.TABLE_NAME TABLE_NAME,  \tA.COLUMN_NAME NAME,  \tA.DATA_TYPE TYPENAME,  \tA.DATA_LENGTH LENGTH,   \tA.DATA_PRECISION PRECISION,  \tA.DATA_SCALE SCALE,  \tA.DATA_DEFAULT,  \tA.NULLABLE,   \tDECODE(B.COMMENTS,NULL,A.COLUMN_NAME,B.COMMENTS) DESCRIPTION,  \t(  SELECT  COUNT(*)  FROM     \t    USER_CONSTRAINTS CONS,     \t   USER_CONS_COLUMNS CONS_C         WHERE      \t   CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     \t   AND CONS.CONSTRAINT_TYPE='P'     \t   AND CONS.TABLE_NAME=B.TABLE_NAME      \t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   \t ) AS IS_PK,  \t(  SELECT  COUNT(*) FROM     \t    USER_CONSTRAINTS CONS,     \t   USER_CONS_COLUMNS CONS_C      \t  WHERE      \t   CONS.CONSTRAINT_NAME=CONS_C.CONSTRAINT_NAME     \t   AND CONS.CONSTRAINT_TYPE='R'     \t   AND CONS.TABLE_NAME=B.TABLE_NAME      \t  AND CONS_C.COLUMN_NAME=A.COLUMN_NAME   \t ) AS IS_FK,      (  SELECT COUNT(*)       FROM \t       USER_IND_COLUMNS, \t       USER_INDEXES       WHERE \t      USER_IND_COLUMNS.INDEX_NAME = USER_INDEXES.INDEX_NAME     \t  AND USER_IND_COLUMNS.TABLE_NAME=B.TABLE_NAME        AND USER_IND_COLUMNS.COLUMN_NAME=A.COLUMN_NAME      ) AS IS_IDX FROM  \tUSER_TAB_COLUMNS A,  \tUSER_COL_COMMENTS B   WHERE   \tA.COLUMN_NAME=B.COLUMN_NAME  \tAND A.TABLE_NAME = B.TABLE_NAME ";

	/**
	 * Ends with a bare WHERE condition so that callers can append further " and ..." clauses
	 * directly.
	 */
	private static final String sqlAllTables = "select  TABLE_NAME,DECODE(COMMENTS,null,TABLE_NAME,comments) comments  from user_tab_comments  where table_type='TABLE'";

	public OracleTableMeta() {
	}

	@Override
	public String getDbType() {
		return "oracle";
	}

	@Override
	public boolean isEmpty() {
		// Returns true only when the user owns no objects of type TABLE listed in
		// user_tab_comments.
		String sql = sqlAllTables;
		List<Map<String,String>> list = jdbcTemplate.query(sql, new OracleTableMap());
		return BeanUtils.isEmpty(list);
	}

	/**
	 * A blank name lists every table. Otherwise the name becomes a substring match: "user" turns
	 * into "like '%USER%'". The LinkedHashMap keeps the query's row order.
	 */
	public Map<String, String> getTablesByName(String tableName) {
		String sql = sqlAllTables;
		if(StringUtil.isNotBlank(tableName)){
			// 默认替换特殊关键字
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
			tableName = triple.getLeft();
			sql = StringUtil.build(sqlAllTables, " and  upper(table_name) like '%" + escapeLiteral(tableName.toUpperCase()) + "%'");
		}
		List<Map<String,String>> list = jdbcTemplate.query(sql,new OracleTableMap());
		Map<String,String> map = new LinkedHashMap<String,String>();
		for (int i = 0; i < list.size(); i++) {
			Map<String,String> tmp = list.get(i);
			String name = tmp.get("name");
			String comments = tmp.get("comments");
			map.put(name, comments);
		}
		return map;
	}

	/**
	 * The list must not be empty, because with no names deleteCharAt(-1) throws
	 * StringIndexOutOfBoundsException. For ["a", "b'c"] the clause becomes IN ('A','B''C').
	 */
	public Map<String, String> getTablesByName(List<String> names) {
		StringBuffer sb = new StringBuffer();
		for (String name : names) {
			sb.append("'");
			// 默认替换特殊关键字
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append(escapeLiteral(name.toUpperCase()));
			sb.append("',");
		}
		// 去掉最后一个逗号
		sb.deleteCharAt(sb.length() - 1);
		// The fragments were already upper-cased one by one, so the second toUpperCase leaves the
		// text unchanged.
		String sql = StringUtil.build(sqlAllTables, " and  upper(table_name) in (", sb.toString().toUpperCase(), ")");
		List<?> list = jdbcTemplate.query(sql, new OracleTableMap());
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < list.size(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, String> tmp = (Map<String, String>) list.get(i);
			String name = tmp.get("NAME");
			String comments = tmp.get("COMMENTS");
			map.put(name, comments);
		}
		return map;
	}

	/**
	 * Runs two queries: one for the table rows, then one batch column query for the same names.
	 * Tables that get no column group keep whatever column list OracleTableMapper gave them.
	 */
	public List<Table> findTablesByName(List<String> names) {
		// 查询符合条件的表对象
		StringBuffer sb = new StringBuffer();
		for (String name : names) {
			sb.append("'");
			// 默认替换特殊关键字
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append(escapeLiteral(name.toUpperCase()));
			sb.append("',");
		}
		// 去掉最后一个逗号
		sb.deleteCharAt(sb.length() - 1);
		String sql = StringUtil.build(sqlAllTables, " and  upper(table_name) in (", sb.toString().toUpperCase(), ")");
		List<Table> tableModels = jdbcTemplate.query(sql,new OracleTableMapper());

		// 获取表的所有字段
		Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(names);
		for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
			for (Table model : tableModels) {
				// equalsIgnoreCase is used because the map keys are TABLE_NAME values exactly as
				// Oracle returns them.
				if (model.getName().equalsIgnoreCase(entry.getKey())) {
					model.setColumnList(entry.getValue());
				}
			}
		}
		// 返回模型
		return tableModels;
	}

	/**
	 * getTable and getColumnsByTableName each run DbQueryUtil.special again on the name already
	 * transformed here. A missing table still yields a Table whose comment is its name and whose
	 * column list is empty.
	 */
	@Override
	public Table getTableByName(String tableName) {
		// 默认替换特殊关键字
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();

		tableName = tableName.toUpperCase();
		Table model = getTable(tableName);
		List<Column> columnList = getColumnsByTableName(tableName);
		model.setColumnList(columnList); // 只赋值字段列表
		return model;
	}

	/**
	 * @Description: 获取源表的主键名称
	 * @param tableName 源表名称
	 * @return
	 */
	private String getPkColumn(String tableName) {
		// 默认替换特殊关键字
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();

		tableName = tableName.toUpperCase();
		String sql = String.format(sqlPk, escapeLiteral(tableName));
		// Spring's queryForObject expects exactly one row. With no primary key it throws
		// EmptyResultDataAccessException, and with a composite key it throws
		// IncorrectResultSizeDataAccessException. So the null branch applies only when the mapper
		// itself returns null.
		Object rtn =jdbcTemplate.queryForObject(sql,new OraclePKMapper());
		if (rtn == null)
			return "";
		return rtn.toString();
	}

	/**
	 * @Description: 获取源表的主键名称
	 * @param tableName 源表名称
	 * @return
	 */
	private List<String> getPkColumns(String tableName) {
		// 默认替换特殊关键字
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();

		tableName = tableName.toUpperCase();
		String sql = String.format(sqlPk, escapeLiteral(tableName));
		// query returns every key column and an empty list when the table has no primary key.
		return jdbcTemplate.query(sql,new OraclePKMapper());
	}

	/**
	 * @Description: 从源库中获取特定的表对象
	 * @param tableName 源表名称
	 * @return model.table.Table
	 */
	private Table getTable(String tableName) {
		// 默认替换特殊关键字
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();

		// The model's name keeps the caller's case, while the comment lookup uses the upper-cased
		// name.
		String sql = String.format(sqlTableComment, escapeLiteral(tableName.toUpperCase()));
		Table tableModel = new DefaultTable();
		tableModel.setName(tableName);
		String comment = tableName;
		try{
			// queryForMap throws EmptyResultDataAccessException when no row matches. The catch
			// swallows only that case, leaving the comment equal to the table name, and rethrows
			// every other data access error.
			Map<String, Object> tableMap =jdbcTemplate.queryForMap(sql);
			if (BeanUtils.isNotEmpty(tableMap)) {
				// Spring's queryForMap builds a case-insensitive map, so "comments" finds Oracle's
				// upper-case COMMENTS label.
				String tableComment = MapUtil.getString(tableMap, "comments");
				if (StringUtil.isNotBlank(tableComment))
					comment = tableComment;
			}
		}catch(DataAccessException e){
			if(!ExceptionUtil.isCausedBy(e, EmptyResultDataAccessException.class)){
				throw e;
			}
		}
		tableModel.setComment(comment);
		if (BeanUtils.isEmpty(tableModel)) {
			tableModel = new DefaultTable();
		}

		return tableModel;
	}

	/**
	 * Returns the columns in COLUMN_ID order, or an empty list when the table does not exist.
	 */
	@Override
	public List<Column> getColumnsByTableName(String tableName) {
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();

		String sql = String.format(SQL_GET_COLUMNS, escapeLiteral(tableName.toUpperCase()));
		return jdbcTemplate.query(sql,new OracleColumnMap());
	}

	/**
	 * 根据表明获取字段
	 *
	 * @param tableNames
	 *            表名
	 * @return 表字段
	 */
	private Map<String, List<Column>> getColumnsByTableName(List<String> tableNames) {
		String sql = SQL_GET_COLUMNS_BATCH;
		Map<String, List<Column>> map = new HashMap<String, List<Column>>();
		// Returning here for a null or empty list avoids deleteCharAt(-1) on an empty buffer.
		if (BeanUtils.isEmpty(tableNames)) {
			return map;
		}
		StringBuffer buf = new StringBuffer();
		for (String name : tableNames) {
			// 默认替换特殊关键字
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			buf.append("'").append(escapeLiteral(name.toUpperCase())).append("',");
		}
		buf.deleteCharAt(buf.length() - 1);
		sql = StringUtil.build(sql, " AND upper(A.TABLE_NAME) IN (", buf.toString(), ") ");
		List<Column> columnModels = jdbcTemplate.query(sql,new OracleColumnMap());

		// Groups rows by their TABLE_NAME. For rows T1.a, T2.x, T1.b the result is {T1=[a,b],
		// T2=[x]}, with each list in the order the rows arrived.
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
	 * Builds the SQL in four steps: the optional name filter, the tenant restriction, optional
	 * paging, then the column fill. When a page is given, the result is a PageList that carries
	 * the PageResult alongside the rows.
	 */
	public List<Table> getTableModelByName(boolean needColumn, String tableName, Page page) {

		String sql = sqlAllTables;
		if(StringUtil.isNotBlank(tableName)){
			// 默认替换特殊关键字
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
			tableName = triple.getLeft();
			sql = StringUtil.build(sql, " AND  upper(table_name) LIKE '%", escapeLiteral(tableName.toUpperCase()), "%'");
		}

		// Applies only when multi-tenancy is on and the caller is neither a portal user nor on the
		// tenant's own datasource. Tables are then limited to the IBPS_, ACT_ and DEMO_ prefixes
		// plus the tenant code followed by an underscore.
		if(TenantUtil.isTenantEnabled() && !TenantContext.isPortalUser() && !TenantContext.isTenantDatasource()){
			StringBuilder sqlBuilder = new StringBuilder(sql);
			// The tenant map must hold a non-null "code". A missing code throws
			// NullPointerException at toString.
			Map<String, Object> tenant = (Map<String, Object>) TenantContext.getTenant();
			sqlBuilder.append(" AND ( upper(table_name) LIKE 'IBPS_%' OR upper(table_name) LIKE 'ACT_%' OR upper(table_name) LIKE 'DEMO_%'");
			sqlBuilder.append(" OR upper(table_name) LIKE '").append(escapeLiteral(tenant.get("code").toString().toUpperCase())).append("_%')");
			sql = sqlBuilder.toString();
			sqlBuilder.setLength(0); //清空内容
		}

		PageResult pageResult = null;
		if(BeanUtils.isNotEmpty(page)){
			// The dialect is looked up once and kept in the inherited field. A lookup failure is
			// wrapped in BaseException.
			if(BeanUtils.isEmpty(dialect)){
				try {
					dialect = DatabaseFactory.getDialect(getDbType());
				} catch (Exception e) {
					throw new BaseException(e);
				}
			}

			// The count runs on the filtered SQL before the limit is added, so the total covers
			// every match and not just the current page.
			int count = SQLHelp.getCount(sql, dialect, jdbcTemplate);
			pageResult = new PageResult(page.getPageNo(), page.getPageSize(), count);

			// With a start index of 20 and a page size of 10, an offset-capable dialect returns
			// rows 21–30. Otherwise the limit starts at 0, so the first 10 rows come back whatever
			// the page number.
			if(dialect.supportsLimitOffset()){
				sql = dialect.getLimitString(sql, page.getStartIndex(), page.getPageSize());
			}else{
				sql = dialect.getLimitString(sql, 0, page.getPageSize());
			}
		}

		List<Table>  tableModels = jdbcTemplate.query(sql,new OracleTableMapper());

		// 获取表的所有字段
		if (needColumn) {
			List<String> tableNames = new ArrayList<String>();
			for (Table model : tableModels) {
				tableNames.add(model.getName());
			}
			Map<String, List<Column>> tableColumnsMap = getColumnsByTableName(tableNames);
			for (Map.Entry<String, List<Column>> entry : tableColumnsMap.entrySet()) {
				for (Table model : tableModels) {
					if (model.getName().equalsIgnoreCase(entry.getKey())) {
						model.setColumnList(entry.getValue());
					}
				}
			}
		}

		if(BeanUtils.isNotEmpty(pageResult)){
			return new PageList<Table>(tableModels, pageResult);
		}

		return tableModels;
	}

	@Override
	public List<Table> getTableModelByName(String tableName) {
		// Returns every matching table with its columns, unpaged, so the result is a plain list
		// rather than a PageList.
		return getTableModelByName(true, tableName, null);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<String> getPKColumns(String tableName) {
		// 默认替换特殊关键字
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();
		// UPPER on both sides makes the match case-insensitive even though the name is not
		// upper-cased in Java. The join on OWNER keeps each constraint paired with its own
		// columns.
		String sql = StringUtil.build("SELECT cols.column_name", " FROM USER_CONSTRAINTS CONS, USER_CONS_COLUMNS COLS",
				" WHERE UPPER(cols.table_name) = UPPER('", escapeLiteral(tableName), "')", " AND cons.constraint_type = 'P'",
				" AND cons.constraint_name = cols.constraint_name", " AND CONS.OWNER = COLS.OWNER");
		return jdbcTemplate.query(sql,new OraclePKMapper());
	}

	/**
	 * Like the other batch methods, this needs a non-empty list. Tables without a primary key are
	 * simply absent from the returned map, whose values keep the row order of each table's key
	 * columns.
	 */
	@Override
	public Map<String, List<String>> getPKColumns(List<String> tableNames) {
		StringBuffer sb = new StringBuffer();
		for(String name : tableNames){
			sb.append("'");
			// 默认替换特殊关键字
			Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, name, null, null);
			name = triple.getLeft();
			sb.append(escapeLiteral(name));
			sb.append("',");
		}
		// 去掉最后一个逗号
		sb.deleteCharAt(sb.length() - 1);
		String sql = StringUtil.build("SELECT cols.table_name,cols.column_name", " FROM USER_CONSTRAINTS CONS, USER_CONS_COLUMNS COLS",
				" WHERE UPPER(cols.table_name) in (", sb.toString().toUpperCase(), ")", " AND cons.constraint_type = 'P'",
				" AND cons.constraint_name = cols.constraint_name", " AND CONS.OWNER = COLS.OWNER");
		Map<String, List<String>> columnsMap = new HashMap<String, List<String>>();
		List<Map<String,String>> maps = jdbcTemplate.query(sql,new OraclePKMap());
		for(Map<String,String> map : maps){
			// OraclePKMap supplies each row's table name under "name" and its column under
			// "column", and rows are grouped by table name.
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

	@Override
	public boolean isTableExist(String tableName) {
		// 默认替换特殊关键字
		Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, tableName, null, null);
		tableName = triple.getLeft();

		StringBuffer sql = new StringBuffer();
		// Counts matching rows in user_tables, so only tables owned by the current user are found.
		sql.append("select COUNT(1) from user_tables t where upper(t.TABLE_NAME)='").append(escapeLiteral(tableName.toUpperCase())).append("'");
		String sqlStr = sql.toString();
		if (StringUtil.isNotBlank(sqlStr)) {
			Integer rtn = jdbcTemplate.queryForObject(sqlStr,Integer.class);
			// A null count is treated as zero, meaning the table is reported as absent.
			rtn = Optional.ofNullable(rtn).orElse(0);
			return rtn > 0;
		}
		return false;
	}

	@Override
	public String getColumnType(Column column) {
		// Unpacks the column's type and its three lengths and delegates to the overload below.
		return getColumnType(column.getColumnType(), column.getCharLen(), column.getIntLen(), column.getDecimalLen());
	}

	/**
	 * The match is case-sensitive on lower-case names. For example, varchar with charLen 50 gives
	 * VARCHAR2(50), number with intLen 10 and decimalLen 2 gives NUMBER(12,2), and int with intLen
	 * 10 gives NUMBER(10). Any other type, including null, falls back to VARCHAR2(200).
	 */
	protected String getColumnType(String columnType, int charLen, int intLen, int decimalLen) {
        if("varchar".equals(columnType)) return StringUtil.build("VARCHAR2(", charLen, ')');
        // Oracle's NUMBER precision counts all digits, so the integer and decimal lengths are
        // added together.
        if("number".equals(columnType)) return StringUtil.build("NUMBER(", (intLen + decimalLen), ",", decimalLen, ")");
        if("date".equals(columnType)) return "DATE";
        if("int".equals(columnType)) return StringUtil.build("NUMBER(", intLen, ")");
        if("clob".equals(columnType)) return "CLOB";
		return "VARCHAR2(200)";
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeLiteral(String value) {
		// Doubling each quote keeps a name inside its SQL string literal: a'b becomes a''b. A null
		// value passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

}
