package com.lc.ibps.base.db.table.impl.mysql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.db.table.factory.DialectFactoryBean;
import com.lc.ibps.base.db.table.factory.IndexOperatorFactoryBean;
import com.lc.ibps.base.db.table.factory.TableMetaFactoryBean;
import com.lc.ibps.base.db.table.factory.TableOperatorFactoryBean;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

/**
 * MariaDB（dbType mysql，主机取系统属性 db.host，默认 127.0.0.1）：各操作类经工厂 bean 按 DatabaseConfigure 的方式装配；
 * 最小 Spring 上下文提供 AppUtil、ITableMeta 与租户查平台库用的 DynamicDataSource。PROPS 可改（租户开关）。
 */
final class MySQLFixture {

	static final String URL = "jdbc:mysql://" + System.getProperty("db.host", "127.0.0.1") + ":3306/ibps_test";

	static final JdbcTemplate JDBC = new JdbcTemplate(new DriverManagerDataSource(URL, "ibps", "ibps"));

	static final Map<String, Object> PROPS = new HashMap<>(Map.of("db.dbType", "mysql", "spring.application.name", "mysql-test"));

	static final BaseTableMeta META;
	static final IIndexOperator INDEXES;
	static final ITableOperator TABLES;
	static final IViewOperator VIEWS;

	private static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext();

	static {
		try {
			DatabaseCommonConfig config = new DatabaseCommonConfig();
			DialectFactoryBean dialect = new DialectFactoryBean();
			dialect.setDbType("mysql");
			TableMetaFactoryBean meta = new TableMetaFactoryBean();
			meta.setDbType("mysql");
			meta.setJdbcTemplate(JDBC);
			meta.setDatabaseCommonConfig(config);
			META = meta.getObject();
			IndexOperatorFactoryBean index = new IndexOperatorFactoryBean();
			index.setDbType("mysql");
			index.setJdbcTemplate(JDBC);
			index.setDatabaseCommonConfig(config);
			index.setDialect(dialect.getObject());
			INDEXES = index.getObject();
			TableOperatorFactoryBean table = new TableOperatorFactoryBean();
			table.setDbType("mysql");
			table.setJdbcTemplate(JDBC);
			table.setDatabaseCommonConfig(config);
			table.setIndexOperator(index.getObject());
			table.setDialect(dialect.getObject());
			TABLES = table.getObject();
			VIEWS = DatabaseFactory.getViewOperator("mysql");
			VIEWS.setJdbcTemplate(JDBC);
			VIEWS.setDatabaseCommonConfig(config);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		DataSourceProperties platform = new DataSourceProperties();
		platform.setUrl(URL);
		CONTEXT.getEnvironment().getPropertySources().addFirst(new MapPropertySource("mysql", PROPS));
		CONTEXT.registerBean("appUtil", AppUtil.class);
		CONTEXT.registerBean("tableMeta", ITableMeta.class, () -> META);
		CONTEXT.registerBean(DynamicDataSource.class, () -> new DynamicDataSource(platform, vo -> JDBC.getDataSource()));
		CONTEXT.refresh();
	}

	private MySQLFixture() {
	}

	/**
	 * 让 AppUtil 指向本上下文（其他测试可能换过），租户关闭。
	 */
	static void reset() {
		CONTEXT.getBean(AppUtil.class).setApplicationContext(CONTEXT);
		PROPS.remove("com.lc.db.tenant.enabled");
	}

	static void drop(String... tables) {
		for (String table : tables) {
			JDBC.execute("DROP TABLE IF EXISTS " + table);
		}
	}

	static Table table(String name, String comment, Column... columns) {
		Table table = new DefaultTable();
		table.setName(name);
		table.setComment(comment);
		table.setColumnList(List.of(columns));
		return table;
	}

	/**
	 * 字段；flags 中 P 主键、F 外键、I 索引、N 不可为空。
	 */
	static Column column(String tableName, String name, String type, int len, String defaultValue, String flags, String comment) {
		Column column = new DefaultColumn();
		column.setTableName(tableName);
		column.setName(name);
		column.setColumnType(type);
		column.setCharLen(len);
		column.setIntLen(len);
		column.setDecimalLen("number".equals(type) ? 2 : 0);
		column.setDefaultValue(defaultValue);
		column.setIsPk(flags.contains("P") ? "Y" : "N");
		column.setIsFk(flags.contains("F") ? "Y" : "N");
		column.setIsIndex(flags.contains("I") ? "Y" : "N");
		column.setIsNull(flags.contains("N") ? "N" : "Y");
		column.setComment(comment);
		return column;
	}

	/**
	 * 字段的一行摘要：名称 类型 长度 是否为空 主键 外键 索引 默认值 注释。
	 */
	static String describe(Column c) {
		return String.join(" ", c.getName(), c.getColumnType(), c.getCharLen() + "/" + c.getIntLen() + "/" + c.getDecimalLen(),
				c.getIsNull(), c.getIsPk(), c.getIsFk(), c.getIsIndex(), String.valueOf(c.getDefaultValue()), c.getComment());
	}

	static List<String> describe(List<Column> columns) {
		return columns.stream().map(MySQLFixture::describe).toList();
	}
}
