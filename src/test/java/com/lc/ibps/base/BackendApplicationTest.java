/*
 * Starts the whole application twice, once on MariaDB/MySQL and once on PostgreSQL, with tenancy
 * on. Each run checks that the database-specific beans match the configured type, that the tenant
 * table dropped beforehand is created again, and that the context closes. A further test checks
 * that an unknown db.dbType fails startup with DatabaseFactory's message at the root of the cause
 * chain.
 */
package com.lc.ibps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;

/**
 * 按 README 的启动方式启动（默认 MariaDB，postgres 配置为 PostgreSQL）：DatabaseConfigure 的组件为所配数据库的实现，
 * 启动初始化器执行（租户开启时建租户表），关闭干净；错误的 db.dbType 以 DatabaseFactory 的提示终止启动。
 */
class BackendApplicationTest {

	/**
	 * The host can be overridden with -Dtest.db.host and defaults to the local machine.
	 */
	private static final String DB_HOST = System.getProperty("test.db.host", "127.0.0.1");
	private static final String HOST = "--db.host=" + DB_HOST;

	@Test
	void startsOnMariaDbAndPostgres() throws Exception {
		// 默认数据源换库：平台数据源随之；统计过滤器开启时各连接池带上它
		String url = String.format("jdbc:mysql://%s:3306/bar_start?createDatabaseIfNotExist=true", DB_HOST);
		// The url is already formatted here. String.format in assertStarts ignores the extra host
		// argument when the string has no %s.
		DynamicDataSource dataSource = assertStarts(url, List.of("MySQLTableMeta", "MySQLTableOperator", "MySQLIndexOperator", "MySQLDialect"),
				"--spring.datasource.url=" + url, "--com.lc.db.druid.stat-filter.enabled=true");
		// The platform pool is expected to use the overridden spring.datasource.url.
		DruidDataSource platform = (DruidDataSource) dataSource.getResolvedDataSources().get("platform");
		assertEquals(url, platform.getUrl());
		// Both the platform pool and the resolved default pool must carry a StatFilter.
		for (DataSource pool : List.of(platform, dataSource.getResolvedDefaultDataSource())) {
			assertTrue(((DruidDataSource) pool).getProxyFilters().stream().anyMatch(StatFilter.class::isInstance));
		}
		// xml、yml 都关闭时不登记平台数据源
		assertNull(assertStarts("jdbc:postgresql://%s:5432/ibps_test", List.of("PostgreTableMeta", "PostgreTableOperator", "PostgreIndexOperator",
				"PostgreSQLDialect"), "--spring.profiles.active=postgres", "--com.lc.db.datasources.xml.enabled=false").getResolvedDataSources().get("platform"));
	}

	@Test
	void wrongDbTypeStopsStartUp() {
		// The exception may be wrapped several times, so the loop below walks to the root cause.
		Exception e = assertThrows(Exception.class, () -> SpringApplication.run(BackendApplication.class, HOST, "--db.dbType=sqlite"));
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertEquals(DatabaseFactory.EXCEPTION_MSG, cause.getMessage());
	}

	private static DynamicDataSource assertStarts(String url, List<String> expected, String... args) throws Exception {
		// Connects straight to the database, without Spring, using the ibps/ibps account, so the
		// table can be dropped before the context exists.
		JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(String.format(url, DB_HOST), "ibps", "ibps"));
		jdbc.execute("drop table if exists ibps_saas_tenant_schema");
		// Copies the caller's arguments and appends the host and tenancy switch, so every run has
		// tenancy enabled.
		String[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = HOST;
		all[args.length + 1] = "--com.lc.db.tenant.enabled=true";
		ConfigurableApplicationContext context = SpringApplication.run(BackendApplication.class, all);
		try {
			// Compares simple class names in a fixed order: table meta, table operator, index
			// operator, dialect.
			assertEquals(expected, List.of(context.getBean(ITableMeta.class), context.getBean(ITableOperator.class),
					context.getBean(IIndexOperator.class), context.getBean(Dialect.class)).stream().map(b -> b.getClass().getSimpleName()).toList());
			// 初始化器在启动就绪后执行，建回租户表
			for (int i = 0; i < 100 && !context.getBean(ITableMeta.class).isTableExist("ibps_saas_tenant_schema"); i++) {
				// Polls up to 100 times at 100 ms intervals, about ten seconds, because the
				// initializer runs asynchronously after startup.
				Thread.sleep(100);
			}
			assertTrue(context.getBean(ITableMeta.class).isTableExist("ibps_saas_tenant_schema"));
			return context.getBean(DynamicDataSource.class);
		} finally {
			// Closing in finally, before returning the data source, means the caller only inspects
			// the already-built pool map.
			context.close();
			assertFalse(context.isActive());
		}
	}
}
