/*
 * Assembles a session factory by hand on a live MariaDB database, with the project's MyBatis-Plus
 * interceptor and its pagination inner interceptor. It inserts ids 1 to 10 into a per-run table
 * and runs a select with a DefaultPage as RowBounds. The result must be just the requested slice,
 * and it must be a PageList whose PageResult reports page, limit, total and page count. AppUtil is
 * given a bare context that supplies db.dbType=mysql, and the table is dropped in finally.
 */
package com.lc.ibps.base.db.mybatisplus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.RowBounds;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.mybatis.spring.IbpsMybatisSqlSessionFactoryBean;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;

/**
 * 以 DefaultPage 为 RowBounds 的查询（MariaDB，db.dbType=mysql）：数据库端分页，返回带总数的 PageList。
 */
class MybatisPlusInnerInterceptorTest {

	/**
	 * The base-36 nanoTime suffix keeps runs that share the database from using the same table.
	 */
	private static final String TABLE = "t_page_" + Long.toString(System.nanoTime(), 36);

	@Test
	void defaultPageQueryReturnsPageListWithTotals() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("db.dbType", "mysql")));
		// AppUtil holds its context statically, so this context is in place before the factory and
		// the query run.
		new AppUtil().setApplicationContext(context);
		String host = System.getProperty("test.db.host", "127.0.0.1");
		// Connects to database ibps_test on port 3306 as ibps; the host comes from the
		// test.db.host system property.
		DataSource dataSource = new DriverManagerDataSource("jdbc:mysql://" + host + ":3306/ibps_test", "ibps", "ibps");
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		jdbcTemplate.execute("CREATE TABLE " + TABLE + " (id_ INT PRIMARY KEY)");
		try {
			for (int i = 1; i <= 10; i++) {
				jdbcTemplate.update("INSERT INTO " + TABLE + " VALUES (?)", i);
			}
			// 装配同 DatabaseConfigure.sqlSessionFactory
			IbpsMybatisSqlSessionFactoryBean factory = new IbpsMybatisSqlSessionFactoryBean();
			factory.setDataSource(dataSource);
			MybatisPlusInterceptor interceptor = new MybatisPlusInnerInterceptor();
			interceptor.addInnerInterceptor(new MybatisPlusPaginationInnerInterceptor());
			factory.setPlugins(interceptor);
			factory.setMappingAllLocation(new Resource[] { new ClassPathResource("conf/ibps-mapping-all.xml") });
			factory.setConfigLocation(new ClassPathResource("conf/ibps-base-db-config.xml"));
			SqlSessionTemplate template = new SqlSessionTemplate(factory.getObject());

			// id_ > 1：9 行；第 2 页（每页 3 条）为 5,6,7，如 MyBatisQueryDaoImpl.query 传入的分页
			List<Integer> rows = template.selectList("com.lc.ibps.base.db.mybatisplus.PageTest.find", Map.of("table", TABLE, "min", 1),
					new DefaultPage(new RowBounds(3, 3)));
			assertEquals(List.of(5, 6, 7), rows);
			PageResult result = ((PageList<Integer>) rows).getPageResult();
			// The total of 9 exceeds the 3 rows returned, so it counts the whole filtered result
			// rather than the slice; 9 rows at 3 per page give 3 pages.
			assertEquals(List.of(2, 3, 9, 3), List.of(result.getPage(), result.getLimit(), result.getTotalCount(), result.getTotalPages()));
		} finally {
			jdbcTemplate.execute("DROP TABLE IF EXISTS " + TABLE);
		}
	}
}
