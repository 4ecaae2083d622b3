package com.lc.ibps.base.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourceDefService;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;

/**
 * 按数据源别名取 JdbcTemplate 与表元数据：默认库 MariaDB，别名 pg 为 PostgreSQL；未登记的别名报错并带上别名。
 */
class TableMetaUtilTest {

	/**
	 * A base-36 nanoTime suffix gives each run its own table name, so a table left over from an
	 * earlier run does not collide.
	 */
	private static final String TABLE = "t_meta_" + Long.toString(System.nanoTime(), 36);

	@Test
	void jdbcTemplateAndTableMetaOfAlias() throws Exception {
		String host = System.getProperty("test.db.host", "127.0.0.1");
		DataSourceProperties properties = new DataSourceProperties();
		properties.setUrl("jdbc:mysql://" + host + ":3306/ibps_test");
		properties.setUsername("ibps");
		properties.setPassword("ibps");
		DynamicDataSource dataSource = new DynamicDataSource(properties, new DataSourceDefService(new DataSourceConfig()));
		dataSource.addDataSource("pg", new DriverManagerDataSource("jdbc:postgresql://" + host + ":5432/ibps_test", "ibps", "ibps"));
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(DynamicDataSource.class, () -> dataSource);
		context.registerBean(DatabaseCommonConfig.class);
		// The context is refreshed before it goes to AppUtil, so the registered beans exist when
		// they are looked up.
		context.refresh();
		new AppUtil().setApplicationContext(context);

		JdbcTemplate jdbcTemplate = TableMetaUtil.getJdbcTemplateByDsAlias("pg");
		// Created through the pg template, so the table lives only in PostgreSQL; the finally
		// block drops it even when an assertion fails.
		jdbcTemplate.execute("create table " + TABLE + " (id_ int)");
		try {
			// The version() text shows the alias reached PostgreSQL and not the default MariaDB.
			assertTrue(jdbcTemplate.queryForObject("select version()", String.class).startsWith("PostgreSQL"));
			BaseTableMeta meta = TableMetaUtil.getTableMetaByDsAlias("pg");
			assertEquals("postgres", meta.getDbType());
			assertTrue(meta.isTableExist(TABLE));
			// 元数据读别名自己数据源的 schema（public），不是默认数据源的库名
			assertEquals(List.of(Set.of(TABLE), 1), List.of(meta.getTablesByName(TABLE).keySet(), meta.getColumnsByTableName(TABLE).size()));
			// For both lookups an unknown alias raises DataSourceException, with a message that
			// starts with the alias and a space.
			assertTrue(assertThrows(DataSourceException.class, () -> TableMetaUtil.getJdbcTemplateByDsAlias("nope")).getMessage().startsWith("nope "));
			assertTrue(assertThrows(DataSourceException.class, () -> TableMetaUtil.getTableMetaByDsAlias("nope")).getMessage().startsWith("nope "));
		} finally {
			jdbcTemplate.execute("drop table " + TABLE);
		}
	}
}
