package com.lc.ibps.base.db.tenant.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.model.OperatorParamter;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;
import net.sf.jsqlparser.statement.comment.Comment;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.ForeignKeyIndex;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.show.ShowTablesStatement;
import net.sf.jsqlparser.statement.update.Update;

/**
 * 多租户工具。租户由配置 com.lc.db.tenant.enabled（默认 false）开启；未开启时各方法立即返回，不改 SQL，也不查租户表。
 */
public class TenantUtil {

	private static final String PROPERTY_ENABLED = "com.lc.db.tenant.enabled";

	public static boolean isTenantEnabled() {
		// Read on every call. A missing property counts as false.
		return AppUtil.getProperty(PROPERTY_ENABLED, Boolean.class, false);
	}

	/**
	 * 租户全面开启，同 isTenantEnabled。
	 */
	public static boolean isTenantEnabledAll() {
		return isTenantEnabled();
	}

	/**
	 * 服务提供者ID，即应用名。
	 */
	public static String getProviderId() {
		return AppUtil.getApplicationName();
	}

	/**
	 * 租户的 schema 记录（ibps_saas_tenant_schema 中 CREATED 的行），按 (租户ID, 提供者ID) 缓存
	 * com.lc.db.tenant.cache.minutes 分钟（默认 10）。
	 */
	public static class TenantSchemaUtil {

		private static final String SQL = "select schema_, ds_alias_ from ibps_saas_tenant_schema"
				+ " where tenant_id_ = ? and provider_id_ = ? and schema_status_ = 'CREATED'";

		private static class Holder {
			/**
			 * Built on first lookup, so the expiry property is read once and later changes do not
			 * apply.
			 */
			static final Cache<String, Map<String, Object>> CACHE = CacheBuilder.newBuilder()
					.expireAfterWrite(AppUtil.getProperty("com.lc.db.tenant.cache.minutes", Integer.class, 10), TimeUnit.MINUTES)
					.build();
		}

		/**
		 * 租户的 schema 名，没有为 null。
		 */
		public static String getRealSchemaName(String tenantId, String providerId) {
			return getValue(getRow(tenantId, providerId), "schema_");
		}

		/**
		 * 隔离方式：schema 不为空为 "schema"；schema 与数据源别名都为空为 "table"（同库同 schema，按 TENANT_ID_ 区分）；
		 * 只有别名为 "datasource"；无记录为 null。
		 */
		public static String getSchemaType(String tenantId, String providerId) {
			Map<String, Object> row = getRow(tenantId, providerId);
			// An empty row means tenant mode is off, the tenant id is blank, or no CREATED row
			// exists.
			if (row.isEmpty()) {
				return null;
			}
			if (getValue(row, "schema_") != null) {
				return "schema";
			}
			return getValue(row, "ds_alias_") == null ? "table" : "datasource";
		}

		/**
		 * 租户自己的数据源别名，没有为 null。
		 */
		public static String getRealDsAlias(String tenantId, String providerId) {
			return getValue(getRow(tenantId, providerId), "ds_alias_");
		}

		private static String getValue(Map<String, Object> row, String column) {
			Object value = row.get(column);
			// A blank value counts as missing, so it is treated like null.
			return value == null || StringUtil.isBlank(value.toString()) ? null : value.toString();
		}

		private static Map<String, Object> getRow(String tenantId, String providerId) {
			if (!isTenantEnabled() || StringUtil.isBlank(tenantId)) {
				return Collections.emptyMap();
			}
			// Example: tenant "t1" with provider "app" gives the key "t1@app".
			String key = tenantId + "@" + providerId;
			Map<String, Object> row = Holder.CACHE.getIfPresent(key);
			if (row == null) {
				// There is no lock, so concurrent misses may each run the query; the last put
				// wins.
				List<Map<String, Object>> rows = TenantQueryUtil.getPlatformJdbcTemplate().queryForList(SQL, tenantId, providerId);
				// A missing row is cached as an empty map too, so a schema created later stays
				// unseen until this entry expires.
				row = rows.isEmpty() ? Collections.emptyMap() : rows.get(0);
				Holder.CACHE.put(key, row);
			}
			return row;
		}
	}

	/**
	 * 按租户改写 SQL。无法解析或改写出错时原样返回，不抛异常；系统目录（information_schema、pg_*、user_*、all_* 等）
	 * 与已带 schema 的表不改。参数 dbType 缺省为当前数据库类型。
	 */
	public static class TenantSchemaDmlUtil {

		private static final Logger logger = LoggerFactory.getLogger(TenantSchemaDmlUtil.class);
		private static final String REINDEX = "REINDEX INDEX ";
		private static final Pattern CREATE_VIEW = Pattern.compile("^(\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?VIEW\\s+)([^\\s(]+)",
				Pattern.CASE_INSENSITIVE);

		/**
		 * 表隔离（"table"）：查询、更新、删除加 TENANT_ID_ = 租户ID 条件，插入补 TENANT_ID_ 列；其余语句不改。
		 */
		public static String createTenantSql(String tenantId, String sql, OperatorParamter... paramters) {
			// With tenant mode off or a blank tenant id, the input string is returned unchanged.
			if (!isTenantEnabled() || StringUtil.isBlank(tenantId)) {
				return sql;
			}
			String dbType = getDbType(paramters);
			try {
				Statement statement = CCJSqlParserUtil.parse(sql);
				// Only DML is rewritten. DDL and all other statements pass through as given.
				if (!(statement instanceof Select || statement instanceof Insert || statement instanceof Update
						|| statement instanceof Delete)) {
					return sql;
				}
				TenantLineInnerInterceptor interceptor = new TenantLineInnerInterceptor(new TenantLineHandler() {
					@Override
					public Expression getTenantId() {
						// The tenant id becomes a quoted string literal, so TENANT_ID_ is compared
						// as text.
						return new StringValue(tenantId);
					}

					@Override
					public String getTenantIdColumn() {
						return "TENANT_ID_";
					}
				}) {
					@Override
					public Expression buildTableExpression(Table table, Expression where, String whereSegment) {
						// Returning null adds no tenant condition for this table. Schema-qualified
						// names and catalog tables stay unfiltered.
						if (table.getSchemaName() != null || isCatalog(table.getName(), dbType)) {
							return null;
						}
						return super.buildTableExpression(table, where, whereSegment);
					}
				};
				// Parse or rewrite errors land in the catch, are logged only at debug level, and
				// the caller gets the original SQL.
				return interceptor.parserSingle(sql, null);
			} catch (Exception e) {
				logger.debug("Tenant sql unchanged: {}", e.getMessage());
				return sql;
			}
		}

		/**
		 * schema 隔离：把 SQL 中未带 schema 的用户表、视图、索引改为 schemaName.名字（DDL、查询、SHOW CREATE TABLE、
		 * SHOW INDEX；SHOW TABLES 加 FROM schemaName）。WITH 定义的名字不改；无法解析的 CREATE VIEW 按文本给视图名加 schema。
		 */
		public static String getSchemaDmlSqlByTenantName(String schemaName, String sql, OperatorParamter... paramters) {
			if (!isTenantEnabled() || StringUtil.isBlank(schemaName)) {
				return sql;
			}
			String dbType = getDbType(paramters);
			// Matches only "REINDEX INDEX " at the very start, in any case, with single spaces,
			// e.g. "reindex index idx_a" becomes "REINDEX INDEX s.idx_a".
			if (sql.toUpperCase().startsWith(REINDEX)) {
				// JSqlParser 不解析 REINDEX：索引名加 schema
				return REINDEX + schemaName + "." + sql.substring(REINDEX.length());
			}
			try {
				// 表名按记号替换（保留原文格式）；下列语句中记号替换找不到的名字再按语法树补上
				Statement statement = parseOrNull(sql);
				Set<String> withNames = withNames(statement);
				DynamicTableNameInnerInterceptor tableNameInterceptor = new DynamicTableNameInnerInterceptor((s, tableName) ->
						isCatalog(tableName, dbType) || withNames.contains(tableName.toLowerCase()) ? tableName : schemaName + "." + tableName);
				if (statement instanceof CreateIndex) {
					qualify(((CreateIndex) statement).getTable(), schemaName, dbType);
				} else if (statement instanceof Drop) {
					// MySQL 的 DROP INDEX 带 ON 表名，索引名不能带 schema
					if ("mysql".equals(dbType) && "INDEX".equalsIgnoreCase(((Drop) statement).getType())) {
						// Returned directly: the token rewrite qualifies only the ON table and
						// leaves the index name bare.
						return tableNameInterceptor.changeTable(sql);
					}
					// For other databases, the dropped object's own name gets the schema.
					qualify(((Drop) statement).getName(), schemaName, dbType);
				} else if (statement instanceof Comment && ((Comment) statement).getColumn() != null) {
					qualify(((Comment) statement).getColumn().getTable(), schemaName, dbType);
				} else if (statement instanceof ShowTablesStatement && ((ShowTablesStatement) statement).getDbName() == null) {
					((ShowTablesStatement) statement).setSelectionMode(ShowTablesStatement.SelectionMode.FROM);
					((ShowTablesStatement) statement).setDbName(schemaName);
				} else if (statement instanceof Alter && qualifyReferences((Alter) statement, schemaName, dbType)) {
					qualify(((Alter) statement).getTable(), schemaName, dbType);
				} else if (statement instanceof CreateView) {
					// The text rewrite runs first and its result is reparsed. The output is
					// regenerated from the tree, so the original formatting is lost.
					CreateView createView = (CreateView) CCJSqlParserUtil.parse(tableNameInterceptor.changeTable(sql));
					qualify(createView.getView(), schemaName, dbType);
					return createView.toString();
				} else {
					// Unparseable SQL also takes this path.
					String changed = tableNameInterceptor.changeTable(sql);
					Matcher view = CREATE_VIEW.matcher(changed);
					// quoteReplacement keeps a '$' or '\' in the schema name from being read as a
					// group reference, e.g. "CREATE VIEW v AS ..." becomes "CREATE VIEW s.v AS
					// ...".
					return view.find() && !isCatalog(view.group(2), dbType)
							? view.replaceFirst("$1" + Matcher.quoteReplacement(schemaName + ".") + "$2") : changed;
				}
				// Branches that edit the tree return SQL regenerated from it, not the input text.
				return statement.toString();
			} catch (Exception e) {
				logger.debug("Schema sql unchanged: {}", e.getMessage());
				return sql;
			}
		}

		/**
		 * 按租户ID取 schema 后改写；租户未开启、租户ID为空或无 schema 时原样返回。
		 */
		public static String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sql, OperatorParamter... paramters) {
			// A missing or blank schema comes back as null, which the method above returns
			// unchanged.
			return getSchemaDmlSqlByTenantName(TenantSchemaUtil.getRealSchemaName(tenantId, providerId), sql, paramters);
		}

		private static Statement parseOrNull(String sql) {
			try {
				return CCJSqlParserUtil.parse(sql);
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * 查询（或 CREATE VIEW 的查询，括号内的也算）中 WITH 定义的名字，小写。
		 */
		private static Set<String> withNames(Statement statement) {
			Select select = statement instanceof CreateView ? ((CreateView) statement).getSelect()
					: statement instanceof Select ? (Select) statement : null;
			// Unwraps nested parentheses, so a parenthesised WITH query still yields its names.
			while (select instanceof ParenthesedSelect) {
				select = ((ParenthesedSelect) select).getSelect();
			}
			Set<String> names = new HashSet<>();
			if (select != null && select.getWithItemsList() != null) {
				select.getWithItemsList().forEach(item -> names.add(item.getAlias().getName().toLowerCase()));
			}
			return names;
		}

		private static boolean qualifyReferences(Alter alter, String schemaName, String dbType) {
			// Every foreign-key reference is qualified, not only the first. The result tells the
			// caller whether any was found.
			boolean found = false;
			for (AlterExpression expression : alter.getAlterExpressions()) {
				if (expression.getIndex() instanceof ForeignKeyIndex) {
					qualify(((ForeignKeyIndex) expression.getIndex()).getTable(), schemaName, dbType);
					found = true;
				}
			}
			return found;
		}

		private static void qualify(Table table, String schemaName, String dbType) {
			// A null table is ignored, and an existing schema is never overwritten.
			if (table != null && table.getSchemaName() == null && !isCatalog(table.getName(), dbType)) {
				table.setSchemaName(schemaName);
			}
		}

		private static String getDbType(OperatorParamter... paramters) {
			// The first "dbType" with a non-blank value wins; later duplicates are ignored.
			for (OperatorParamter paramter : paramters) {
				if ("dbType".equals(paramter.getKey()) && StringUtil.isNotBlank(paramter.getValue())) {
					return paramter.getValue();
				}
			}
			return DbContextHolder.getDbType();
		}

		/**
		 * 已带 schema 的名字，或该库的系统目录表/视图（SQL Server 还有系统函数）。
		 */
		private static boolean isCatalog(String tableName, String dbType) {
			// Quotes and brackets are stripped before the checks, e.g. "[dbo].[users]" becomes
			// "dbo.users" and counts as qualified.
			String name = tableName.replaceAll("[`\"\\[\\]]", "").toLowerCase();
			if (name.contains(".") || name.startsWith("information_schema") || "dual".equals(name)) {
				return true;
			}
			// dbType must not be null, since a switch on a null String throws
			// NullPointerException. Every caller's catch turns that into unchanged SQL.
			switch (dbType) {
			case "postgres":
				return name.startsWith("pg_");
			case "kingbase":
				return name.startsWith("pg_") || name.startsWith("sys_");
			case "mssql":
				// 系统函数，如 fn_listextendedproperty
				return name.startsWith("fn_");
			case "oracle":
			case "dm":
			case "oscar":
				return name.startsWith("user_") || name.startsWith("all_") || name.startsWith("dba_") || name.startsWith("v$");
			default:
				return false;
			}
		}
	}
}
