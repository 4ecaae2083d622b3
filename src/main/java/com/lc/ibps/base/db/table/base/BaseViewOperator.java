/*
 * Shared base for per-database view operators. DDL goes through TenantSqlUtil. List queries either
 * run whole or are paged with a dialect looked up from the dbType argument. With tenant rewriting
 * on, the dialect first wraps the page SQL and the count SQL, and only then are they rewritten;
 * the same positional args are bound to each. Database type names are reduced to number, date or
 * varchar.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * 视图操作基类
 *
 */
public abstract class BaseViewOperator extends BaseDbType implements IViewOperator {

	/**
	 * 按视图名取视图及其字段
	 *
	 * @param viewName
	 * @return
	 */
	protected abstract Table getViewTableModel(String viewName) throws Exception;

	/**
	 * 执行操作（租户下改写SQL，并在租户的数据源上执行）
	 *
	 * @param sql
	 * @param args SQL中 ? 的参数
	 */
	protected void execute(String sql, Object... args) {
		TenantSqlUtil.execute(jdbcTemplate, sql, getDbType(), args);
	}

	/**
	 * 名称去特殊字符（DbQueryUtil.special）。
	 */
	protected String specialName(String name) {
		return DbQueryUtil.special(databaseCommonConfig, name, null, null).getLeft();
	}

	/**
	 * 数据库类型转通用类型（不分大小写）：含 numberTypes 之一为 number，含 date 或 time 为 date，其余为 varchar。
	 */
	protected static String getGeneralType(String type, String... numberTypes) {
		// Matching is a substring test on the lowercased type. For example, with numberTypes int,
		// BIGINT gives number and TIMESTAMP gives date. A null type throws NullPointerException.
		String dbType = type.toLowerCase();
		for (String numberType : numberTypes) {
			if (dbType.contains(numberType)) {
				return "number";
			}
		}
		// The number checks come first, so a type that contains both a number key and date or time
		// gives number.
		return dbType.contains("date") || dbType.contains("time") ? "date" : "varchar";
	}

	/**
	 * 查询单列列表，SQL 按租户改写；page 不为空时分页，返回 PageList。
	 */
	protected <T> List<T> getForList(String sql, Page page, Class<T> elementType, String dbType) throws Exception {
		return getForList(sql, page, new SingleColumnRowMapper<>(elementType), dbType);
	}

	/**
	 * 查询列表，SQL 按租户改写；page 不为空时分页，返回 PageList。
	 */
	protected <T> List<T> getForList(String sql, Page page, RowMapper<T> rowMapper, String dbType) throws Exception {
		// The empty array is passed explicitly so this call resolves to the varargs overload
		// instead of calling itself.
		return getForList(sql, page, rowMapper, dbType, new Object[0]);
	}

	/**
	 * 同 getForList，args 为SQL中 ? 的参数。
	 */
	protected <T> List<T> getForList(String sql, Page page, Class<T> elementType, String dbType, Object... args) throws Exception {
		return getForList(sql, page, new SingleColumnRowMapper<>(elementType), dbType, args);
	}

	/**
	 * 同 getForList，args 为SQL中 ? 的参数（分页、计数与租户改写都不改变参数的顺序）。
	 */
	protected <T> List<T> getForList(String sql, Page page, RowMapper<T> rowMapper, String dbType, Object... args) throws Exception {
		return query(sql, page, rowMapper, dbType, true, args);
	}

	/**
	 * 查询列表，SQL 不按租户改写，args 为SQL中 ? 的参数；page 不为空时分页，返回 PageList。
	 */
	protected <T> List<T> getForListWithoutTenant(String sql, Page page, RowMapper<T> rowMapper, String dbType, Object... args) throws Exception {
		return query(sql, page, rowMapper, dbType, false, args);
	}

	private <T> List<T> query(String sql, Page page, RowMapper<T> rowMapper, String dbType, boolean tenant, Object... args) throws Exception {
		if (page == null) {
			// 查全部
			return jdbcTemplate.query(tenant ? TenantSqlUtil.rewrite(sql, getDbType()) : sql, rowMapper, args);
		}
		// 视图操作由 DatabaseFactory 直接创建，方言可能未设置，按 dbType 取
		Dialect pageDialect = DatabaseFactory.getDialect(dbType);
		String pageSql = pageDialect.getLimitString(sql, page.getStartIndex(), page.getPageSize());
		String totalSql = pageDialect.getCountString(sql);
		if (tenant) {
			// Rewriting comes after the dialect has wrapped the SQL, so the tenant rewrite sees
			// the final paged and count statements.
			pageSql = TenantSqlUtil.rewrite(pageSql, getDbType());
			totalSql = TenantSqlUtil.rewrite(totalSql, getDbType());
		}
		List<T> list = jdbcTemplate.query(pageSql, rowMapper, args);
		// The count runs after the page query with the same args, and a null count becomes 0.
		Integer total = jdbcTemplate.queryForObject(totalSql, Integer.class, args);
		return new PageList<>(list, new PageResult(page.getPageNo(), page.getPageSize(), total == null ? 0 : total));
	}
}
