package com.lc.ibps.base.db.table.impl;

import static org.mockito.Mockito.*;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.table.factory.*;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.*;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.*;
import java.util.function.UnaryOperator;

import javax.sql.DataSource;

import org.mockito.invocation.Invocation;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.*;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 没有服务器的数据库（Oracle、达梦、人大金仓、神通）：查询在 H2 中仿数据字典的表上执行，DDL 只记录不执行。
 */
public final class CatalogTestSupport {

	/** 上下文的配置（如租户开关） */
	public static final Map<String, Object> PROPS = new HashMap<>();

	private CatalogTestSupport() {
	}

	/**
	 * 新 H2 库（选项如 ";MODE=Oracle"，用户 SA）执行脚本后的 JdbcTemplate：查询 SQL 先经 rewrite（可为 null）改写；
	 * execute、batchUpdate 只记录。
	 */
	public static JdbcTemplate catalog(String options, UnaryOperator<String> rewrite, String... scripts) {
		DataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1" + options, "sa", "");
		new ResourceDatabasePopulator(Arrays.stream(scripts).map(ClassPathResource::new).toArray(ClassPathResource[]::new)).execute(dataSource);
		UnaryOperator<String> change = rewrite == null ? UnaryOperator.identity() : rewrite;
		JdbcTemplate jdbcTemplate = spy(new JdbcTemplate(dataSource) {
			@Override
			public <T> T query(String sql, ResultSetExtractor<T> rse) {
				return super.query(change.apply(sql), rse);
			}

			@Override
			public <T> T query(String sql, PreparedStatementSetter pss, ResultSetExtractor<T> rse) {
				return super.query(change.apply(sql), pss, rse);
			}
		});
		doNothing().when(jdbcTemplate).execute(anyString());
		doReturn(new int[0]).when(jdbcTemplate).batchUpdate((String[]) any());
		return jdbcTemplate;
	}

	/**
	 * AppUtil 的上下文：PROPS（清空）、ITableMeta、DynamicDataSource（租户查询读其默认数据源，即本库）；清除租户。
	 */
	public static <T extends ITableMeta> T register(T meta, JdbcTemplate jdbcTemplate) {
		PROPS.clear();
		TenantContext.setTenant(null);
		DataSource platform = jdbcTemplate.getDataSource();
		DynamicDataSource dataSource = mock(DynamicDataSource.class);
		when(dataSource.getResolvedDefaultDataSource()).thenReturn(platform);
		GenericApplicationContext context = new GenericApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("catalog", PROPS));
		context.registerBean(ITableMeta.class, () -> meta);
		context.registerBean(DynamicDataSource.class, () -> dataSource);
		context.refresh();
		new AppUtil().setApplicationContext(context);
		return meta;
	}

	/**
	 * 按 DatabaseConfigure 的方式由工厂 bean 装配的各操作类。
	 */
	public static final class Ops {
		public final ITableMeta meta;
		public final IIndexOperator index;
		public final ITableOperator table;
		public final IViewOperator view;

		public Ops(String dbType, JdbcTemplate jdbcTemplate, DatabaseCommonConfig config) throws Exception {
			DialectFactoryBean dialect = new DialectFactoryBean();
			dialect.setDbType(dbType);
			TableMetaFactoryBean metaFactory = new TableMetaFactoryBean();
			metaFactory.setDbType(dbType);
			metaFactory.setJdbcTemplate(jdbcTemplate);
			metaFactory.setDatabaseCommonConfig(config);
			meta = register(metaFactory.getObject(), jdbcTemplate);
			IndexOperatorFactoryBean indexFactory = new IndexOperatorFactoryBean();
			indexFactory.setDbType(dbType);
			indexFactory.setJdbcTemplate(jdbcTemplate);
			indexFactory.setDatabaseCommonConfig(config);
			indexFactory.setDialect(dialect.getObject());
			index = indexFactory.getObject();
			TableOperatorFactoryBean tableFactory = new TableOperatorFactoryBean();
			tableFactory.setDbType(dbType);
			tableFactory.setJdbcTemplate(jdbcTemplate);
			tableFactory.setDatabaseCommonConfig(config);
			tableFactory.setIndexOperator(index);
			tableFactory.setDialect(dialect.getObject());
			table = tableFactory.getObject();
			view = DatabaseFactory.getViewOperator(dbType);
			view.setJdbcTemplate(jdbcTemplate);
			view.setDatabaseCommonConfig(config);
		}
	}

	/**
	 * 已发出的 DDL（按发出顺序，空白压成一个空格），取后清空记录。
	 */
	public static List<String> ddl(JdbcTemplate jdbcTemplate) {
		List<String> sqls = new ArrayList<>();
		for (Invocation invocation : mockingDetails(jdbcTemplate).getInvocations()) {
			Object arg = invocation.getRawArguments().length == 1 ? invocation.getRawArguments()[0] : null;
			String method = invocation.getMethod().getName();
			if ("execute".equals(method) && arg instanceof String) {
				sqls.add((String) arg);
			} else if ("batchUpdate".equals(method) && arg instanceof String[]) {
				sqls.addAll(Arrays.asList((String[]) arg));
			}
		}
		clearInvocations(jdbcTemplate);
		sqls.replaceAll(sql -> sql.replaceAll("\\s+", " ").trim());
		return sqls;
	}

	public static Column column(String table, String name, String type, int length, String isNull, String defaultValue) {
		Column column = new DefaultColumn();
		column.setTableName(table);
		column.setName(name);
		column.setColumnType(type);
		column.setCharLen(length);
		column.setIntLen(length);
		column.setIsNull(isNull);
		column.setDefaultValue(defaultValue);
		return column;
	}

	/** 名称|类型|字符长度|整数位|小数位|可空|主键|外键|索引|默认值|注释 */
	public static String describe(Column c) {
		return String.join("|", c.getName(), c.getColumnType(), c.getCharLen() + "", c.getIntLen() + "", c.getDecimalLen() + "",
				c.getIsNull(), c.getIsPk(), c.getIsFk(), c.getIsIndex(), c.getDefaultValue(), c.getComment());
	}

	/** 仿 SYS_CONTEXT('USERENV','CURRENT_SCHEMA') */
	public static String sysContext(String namespace, String name) {
		return "APP";
	}

	/** 仿 DBMS_METADATA.GET_DDL */
	public static String getDdl(String type, String name) {
		return "DDL " + name;
	}

	public static String getDdl(String type, String name, String owner) {
		return "DDL " + owner + "." + name;
	}
}
