package com.lc.ibps.base.db.table.impl.h2;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.mybatis.dialect.H2Dialect;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.IDbType;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.model.Column;

/**
 * 内存 H2 与最小 Spring 上下文：AppUtil 与 ITableMeta（BaseTableOperator/BaseIndexOperator.getTableMeta 经 AppUtil 取），
 * db.dbType=h2。各操作类按 DatabaseConfigure 的工厂方式装配。
 */
final class H2Fixture {

	static final JdbcTemplate JDBC = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:h2ops;DB_CLOSE_DELAY=-1"));

	static final H2TableMeta META = init(new H2TableMeta());

	private static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext();

	static {
		CONTEXT.getEnvironment().getPropertySources().addFirst(new MapPropertySource("h2", Map.of("db.dbType", "h2")));
		CONTEXT.registerBean("appUtil", AppUtil.class);
		CONTEXT.registerBean("tableMeta", ITableMeta.class, () -> META);
		CONTEXT.refresh();
	}

	private H2Fixture() {
	}

	/**
	 * 清空库，并让 AppUtil 指向本上下文（其他测试可能换过）。
	 */
	static void reset() {
		CONTEXT.getBean(AppUtil.class).setApplicationContext(CONTEXT);
		JDBC.execute("DROP ALL OBJECTS");
	}

	static <T extends IDbType> T init(T target) {
		target.setJdbcTemplate(JDBC);
		target.setDialect(new H2Dialect());
		target.setDatabaseCommonConfig(new DatabaseCommonConfig());
		return target;
	}

	static H2TableOperator tableOperator() {
		H2TableOperator operator = init(new H2TableOperator());
		operator.setIndexOperator(init(new H2IndexOperator()));
		return operator;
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
		return columns.stream().map(H2Fixture::describe).toList();
	}
}
