package com.lc.ibps.base.db.table.impl.postgre;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourceDefService;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.factory.DialectFactoryBean;
import com.lc.ibps.base.db.table.factory.IndexOperatorFactoryBean;
import com.lc.ibps.base.db.table.factory.TableMetaFactoryBean;
import com.lc.ibps.base.db.table.factory.TableOperatorFactoryBean;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * PostgreSQL（主机取 test.db.host，默认 127.0.0.1）与最小 Spring 上下文：DynamicDataSource（默认数据源即平台库），
 * 各操作类按 DatabaseConfigure 经工厂 bean 装配。PROPS 可在测试中改（租户开关）。
 */
final class PgFixture {

	static final Map<String, Object> PROPS = new HashMap<>(Map.of("db.dbType", "postgres", "spring.application.name", "pgtest",
			"com.lc.db.tenant.enabled", "false", "business.table.profix", "biz_"));

	private static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext();

	static final JdbcTemplate JDBC;
	static final ITableMeta META;
	static final IIndexOperator INDEX;
	static final ITableOperator TABLE;
	static final IViewOperator VIEW;

	/** 本次运行的名字前缀，各测试的表、视图、索引都以它开头 */
	static final String P = "pg" + UUID.randomUUID().toString().substring(0, 6) + "_";

	static {
		DataSourceProperties properties = new DataSourceProperties();
		properties.setUrl("jdbc:postgresql://" + System.getProperty("test.db.host", "127.0.0.1") + ":5432/ibps_test");
		properties.setUsername("ibps");
		properties.setPassword("ibps");
		DynamicDataSource dataSource = new DynamicDataSource(properties, new DataSourceDefService(new DataSourceConfig()));
		JDBC = new JdbcTemplate(dataSource);
		DatabaseCommonConfig config = new DatabaseCommonConfig();
		try {
			DialectFactoryBean dialect = new DialectFactoryBean();
			dialect.setDbType("postgres");
			TableMetaFactoryBean meta = new TableMetaFactoryBean();
			meta.setDbType("postgres");
			meta.setJdbcTemplate(JDBC);
			meta.setDatabaseCommonConfig(config);
			META = meta.getObject();
			IndexOperatorFactoryBean index = new IndexOperatorFactoryBean();
			index.setDbType("postgres");
			index.setJdbcTemplate(JDBC);
			index.setDatabaseCommonConfig(config);
			index.setDialect(dialect.getObject());
			INDEX = index.getObject();
			TableOperatorFactoryBean table = new TableOperatorFactoryBean();
			table.setDbType("postgres");
			table.setJdbcTemplate(JDBC);
			table.setDatabaseCommonConfig(config);
			table.setIndexOperator(index.getObject());
			table.setDialect(dialect.getObject());
			TABLE = table.getObject();
			VIEW = DatabaseFactory.getViewOperator("postgres");
			VIEW.setJdbcTemplate(JDBC);
			VIEW.setDatabaseCommonConfig(config);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		CONTEXT.getEnvironment().getPropertySources().addFirst(new MapPropertySource("pg", PROPS));
		CONTEXT.registerBean("appUtil", AppUtil.class);
		CONTEXT.registerBean(DynamicDataSource.class, () -> dataSource);
		CONTEXT.registerBean("tableMeta", ITableMeta.class, () -> META);
		CONTEXT.refresh();
	}

	private PgFixture() {
	}

	/**
	 * 让 AppUtil 指向本上下文（其他测试可能换过），关闭租户。
	 */
	static void reset() {
		CONTEXT.getBean(AppUtil.class).setApplicationContext(CONTEXT);
		PROPS.put("com.lc.db.tenant.enabled", "false");
		TenantContext.setTenant(null);
	}

	/**
	 * 删除本次运行在两个 schema 中建的表与视图。
	 */
	static void dropAll() {
		for (Map<String, Object> row : JDBC.queryForList("select schemaname, tablename, 'table' k from pg_tables where tablename like ?"
				+ " union all select schemaname, viewname, 'view' from pg_views where viewname like ? order by 3 desc", P + "%", P + "%")) {
			JDBC.execute("drop " + row.get("k") + " if exists " + row.get("schemaname") + "." + row.get("tablename") + " cascade");
		}
	}

	static Column column(String tableName, String name, String type, int len, String defaultValue, String isNull, String comment) {
		Column column = new DefaultColumn();
		column.setTableName(tableName);
		column.setName(name);
		column.setColumnType(type);
		column.setCharLen(len);
		column.setIntLen(len);
		column.setDecimalLen("number".equals(type) ? 2 : 0);
		column.setDefaultValue(defaultValue);
		column.setIsNull(isNull);
		column.setIsPk("N");
		column.setIsFk("N");
		column.setIsIndex("N");
		column.setComment(comment);
		return column;
	}

	/**
	 * 每个字段一行摘要：名称 类型 长度 是否为空 主键 外键 索引 注释。
	 */
	static List<String> describe(List<Column> columns) {
		return columns.stream().map(c -> String.join(" ", c.getName(), c.getColumnType(), c.getCharLen() + "/" + c.getIntLen() + "/"
				+ c.getDecimalLen(), c.getIsNull(), c.getIsPk(), c.getIsFk(), c.getIsIndex(), c.getComment())).toList();
	}
}
