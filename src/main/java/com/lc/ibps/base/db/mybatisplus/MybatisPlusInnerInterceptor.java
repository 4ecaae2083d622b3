/*
 * Extends the MyBatis-Plus plugin so that Executor queries whose RowBounds argument is a
 * DefaultPage are paged in the database; every other intercepted call goes to the inherited
 * handling. For a paged query, the current data source type picks the dialect. That dialect wraps
 * the same BoundSql twice, once as limit SQL and once as count SQL, and each copy keeps the
 * original parameter bindings. The page runs as a normal executor query and the count runs on the
 * executor's connection. Both end up in a PageList.
 */
package com.lc.ibps.base.db.mybatisplus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.mybatis.support.DataCallable;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

/**
 * MyBatis-Plus 拦截器，另处理以 DefaultPage 为 RowBounds 的查询：按当前数据库方言在数据库端分页并统计总数，
 * 返回带 PageResult 的 PageList。其他调用交给内部拦截器。
 * <p>
 * 拦截签名与父类相同（@Intercepts 不被继承，须在本类重新声明）。
 */
@Intercepts({
		@Signature(type = StatementHandler.class, method = "prepare", args = { Connection.class, Integer.class }),
		@Signature(type = StatementHandler.class, method = "getBoundSql", args = {}),
		@Signature(type = Executor.class, method = "update", args = { MappedStatement.class, Object.class }),
		@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class }),
		@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class }) })
public class MybatisPlusInnerInterceptor extends MybatisPlusInterceptor {

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		Object[] args = invocation.getArgs();
		// Both query signatures carry RowBounds at index 2, so args.length >= 4 leaves out update,
		// which has two args. A plain RowBounds falls through to the parent.
		if (invocation.getTarget() instanceof Executor && args.length >= 4 && args[2] instanceof DefaultPage) {
			return queryPage((Executor) invocation.getTarget(), args);
		}
		return super.intercept(invocation);
	}

	/**
	 * 分页SQL经 DataCallable 执行（映射其数据库错误），再在同一连接上按方言的计数SQL统计总数。
	 */
	private Object queryPage(Executor executor, Object[] args) throws Exception {
		MappedStatement ms = (MappedStatement) args[0];
		Object parameter = args[1];
		DefaultPage page = (DefaultPage) args[2];
		// The six-argument query already carries a BoundSql. The four-argument query has to build
		// it from the parameter.
		BoundSql boundSql = args.length == 6 ? (BoundSql) args[5] : ms.getBoundSql(parameter);
		Dialect dialect = DatabaseFactory.getDialect(DbContextHolder.getDbType());

		BoundSql pageSql = copy(ms, boundSql, dialect.getLimitString(boundSql.getSql(), page.getOffset(), page.getLimit()));
		// The cache key is built from the paged SQL, so pages with different offsets do not share
		// a cached result.
		CacheKey cacheKey = executor.createCacheKey(ms, parameter, RowBounds.DEFAULT, pageSql);
		// RowBounds.DEFAULT stops MyBatis from skipping rows in memory after the database has
		// already applied the offset and limit.
		Object[] pageArgs = { ms, parameter, RowBounds.DEFAULT, args[3], cacheKey, pageSql };
		Invocation pageQuery = new Invocation(executor, Executor.class.getMethod("query", MappedStatement.class, Object.class,
				RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class), pageArgs);
		List<?> list = new DataCallable<List<?>>(pageQuery).call();

		// The count wraps the original unpaged SQL, so the total covers all matching rows and not
		// just this page.
		int total = count(executor, ms, parameter, copy(ms, boundSql, dialect.getCountString(boundSql.getSql())));
		return new PageList<>(list, new PageResult(page.getPageNo(), page.getPageSize(), total));
	}

	/**
	 * 在执行器当前连接上执行计数SQL，参数按原语句绑定。
	 */
	private int count(Executor executor, MappedStatement ms, Object parameter, BoundSql countSql) throws SQLException {
		// The connection belongs to the executor's transaction and is not closed here. Only the
		// statement and the result set are closed, so the transaction stays usable.
		Connection connection = executor.getTransaction().getConnection();
		try (PreparedStatement ps = connection.prepareStatement(countSql.getSql())) {
			ms.getConfiguration().newParameterHandler(ms, parameter, countSql).setParameters(ps);
			try (ResultSet rs = ps.executeQuery()) {
				// An empty result counts as 0. Only the first column of the first row is read.
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	/**
	 * 以新SQL复制 BoundSql，保留参数映射与动态SQL的附加参数（foreach、bind 等）。
	 */
	private static BoundSql copy(MappedStatement ms, BoundSql boundSql, String sql) {
		BoundSql copy = new BoundSql(ms.getConfiguration(), sql, boundSql.getParameterMappings(), boundSql.getParameterObject());
		// Without these additional parameters, placeholders bound to foreach items or bind
		// variables would not resolve in the copied SQL.
		boundSql.getAdditionalParameters().forEach(copy::setAdditionalParameter);
		return copy;
	}
}
