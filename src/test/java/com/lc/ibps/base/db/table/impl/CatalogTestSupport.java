/*
 * Shared fixtures for the table-operation tests. Ops builds the meta, index, table and view
 * operators for one database type over a given JdbcTemplate. It also installs an AppUtil context
 * backed by the mutable PROPS map, so settings such as the tenant switch can change after
 * construction. The template is either a catalog spy over H2 that rewrites query SQL and only
 * records DDL, or a stub mock answering queries from canned rows; Ops.sqls reads the recorded
 * calls back. col, table and index build models from compact specs, and describe renders results
 * as comparable text.
 */
package com.lc.ibps.base.db.table.impl;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.factory.*;
import com.lc.ibps.base.db.table.model.*;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.*;
import com.lc.ibps.base.framework.table.model.*;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.Types;
import java.util.*;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.h2.tools.SimpleResultSet;
import org.mockito.invocation.Invocation;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.*;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 表操作测试的公共部分。没有服务器的库在 H2 中仿数据字典的表上查询（DDL 只记录），或用 JdbcTemplate 替身。
 */
public final class CatalogTestSupport {

	/** 上下文的配置（如租户开关） */
	public static final Map<String, Object> PROPS = new HashMap<>();

	private CatalogTestSupport() {
	}

	/** 新 H2 库（选项如 ";MODE=Oracle"，用户 APP），已执行脚本 */
	public static JdbcTemplate h2(String options, String... scripts) {
		// A random UUID name gives each call its own in-memory database; DB_CLOSE_DELAY=-1 keeps
		// it alive after the populating connection closes; options go last so they can set the
		// compatibility mode.
		DataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1" + options, "APP", "");
		// The scripts are classpath resources, run in the given order before the template is
		// returned.
		new ResourceDatabasePopulator(Arrays.stream(scripts).map(ClassPathResource::new).toArray(ClassPathResource[]::new)).execute(dataSource);
		return new JdbcTemplate(dataSource);
	}

	/** 同 h2，但查询 SQL 先经 rewrite（可为 null）改写，execute、batchUpdate 只记录 */
	public static JdbcTemplate catalog(String options, UnaryOperator<String> rewrite, String... scripts) {
		// A null rewrite leaves queries unchanged.
		UnaryOperator<String> change = rewrite == null ? UnaryOperator.identity() : rewrite;
		// The anonymous subclass rewrites SQL only for these two query overloads; wrapping it in
		// spy lets Mockito record every call for Ops.sqls and lets execute and batchUpdate be
		// stubbed.
		JdbcTemplate jdbcTemplate = spy(new JdbcTemplate(h2(options, scripts).getDataSource()) {
			@Override
			public <T> T query(String sql, ResultSetExtractor<T> rse) {
				return super.query(change.apply(sql), rse);
			}

			@Override
			public <T> T query(String sql, PreparedStatementSetter pss, ResultSetExtractor<T> rse) {
				return super.query(change.apply(sql), pss, rse);
			}
		});
		// DDL never reaches H2: execute(String) and batchUpdate(String...) are recorded but do
		// nothing, and batchUpdate returns an empty count array.
		doNothing().when(jdbcTemplate).execute(anyString());
		// The String[] cast selects the varargs overload of batchUpdate.
		doReturn(new int[0]).when(jdbcTemplate).batchUpdate((String[]) any());
		return jdbcTemplate;
	}

	/**
	 * 开启租户，当前租户的 schema 为 schema：租户记录在新的 H2 平台库中，租户ID每次不同（租户记录有缓存）。须在 Ops 之后调用。
	 */
	public static void tenant(String schema) {
		// A separate H2 platform database holds the tenant-schema record and is reached through
		// the DynamicDataSource mock that Ops registered, which is why Ops must be built first.
		JdbcTemplate platform = h2("", "sql/tenant/h2.sql");
		when(AppUtil.getBean(DynamicDataSource.class).getResolvedDefaultDataSource()).thenReturn(platform.getDataSource());
		// A new id on each call avoids hitting the cached record of an earlier tenant.
		String id = UUID.randomUUID().toString();
		// Stores the generated id, the given schema and the status CREATED.
		platform.update("INSERT INTO ibps_saas_tenant_schema VALUES (?, '', ?, NULL, 'CREATED')", id, schema);
		// The switch takes effect at once because PROPS backs a property source in the AppUtil
		// context.
		PROPS.put("com.lc.db.tenant.enabled", "true");
		TenantContext.setTenant(Map.of("id", id, "code", "t1"));
	}

	/**
	 * 开启租户（见 tenant）后查表 t_demo 是否存在、它的索引与名含 v 的视图，返回替身上这些查询的 SQL（见 Ops.sqls）。
	 */
	public static String tenantLookups(Ops ops, String schema, String after) throws Exception {
		// Each lookup then runs for the tenant's schema, so the returned SQL shows how that schema
		// is applied to table, index and view queries.
		tenant(schema);
		ops.meta.isTableExist("t_demo");
		ops.index.getIndexsByTable("t_demo");
		ops.view.getViews("v");
		return ops.sqls(after);
	}

	/**
	 * JdbcTemplate 替身：查询按 SQL 所含片段（先登记的优先）返回 rows 中的行 "列名,...;值,...;..."（空值为 null）。
	 */
	public static JdbcTemplate stub(Map<String, String> rows) {
		// Non-query methods fall back to Mockito defaults; query methods build an H2
		// SimpleResultSet from the first rows entry whose key occurs in the SQL.
		return mock(JdbcTemplate.class, invocation -> {
			Object[] args = invocation.getArguments();
			String method = invocation.getMethod().getName();
			if (!method.startsWith("query")) {
				return RETURNS_DEFAULTS.answer(invocation);
			}
			SimpleResultSet rs = new SimpleResultSet();
			// The map's iteration order decides which key wins when several match; with no match
			// the result set has no columns and no rows.
			rows.entrySet().stream().filter(e -> ((String) args[0]).contains(e.getKey())).findFirst().ifPresent(e -> {
				// The first segment lists column labels and each later segment is one row; the -1
				// limit keeps trailing empty values, which become null; for example
				// "ID,NAME;1,;2,b" yields rows (1, null) and (2, b).
				String[] lines = e.getValue().split(";");
				for (String label : lines[0].split(",")) {
					rs.addColumn(label, Types.VARCHAR, 0, 0);
				}
				for (int i = 1; i < lines.length; i++) {
					rs.addRow(Arrays.stream(lines[i].split(",", -1)).map(v -> v.isEmpty() ? null : v).toArray());
				}
			});
			if ("queryForObject".equals(method)) {
				// queryForObject reads column 1 of the first row as an int, or returns 0 when
				// nothing matched, which suits count queries.
				return rs.next() ? rs.getInt(1) : 0;
			}
			List<Object> list = new ArrayList<>();
			while (rs.next()) {
				// With a RowMapper as second argument, each row is mapped with its index;
				// otherwise the first column is returned as a string.
				list.add(args[1] instanceof RowMapper ? ((RowMapper<?>) args[1]).mapRow(rs, list.size()) : rs.getString(1));
			}
			return list;
		});
	}

	/** 按 DatabaseConfigure 由工厂 bean 装配；AppUtil 的上下文含 PROPS（清空）、ITableMeta 与 DynamicDataSource */
	public static final class Ops {
		public final JdbcTemplate jdbc;
		public final DatabaseCommonConfig config = new DatabaseCommonConfig();
		public final ITableMeta meta;
		public final IIndexOperator index;
		public final ITableOperator table;
		public final IViewOperator view;

		public Ops(String dbType, JdbcTemplate jdbcTemplate) {
			jdbc = jdbcTemplate;
			try {
				// Factory beans are wired in dependency order: the index operator needs the
				// dialect, and the table operator needs both the index operator and the dialect;
				// the view operator comes straight from DatabaseFactory and gets its template and
				// config afterwards.
				DialectFactoryBean dialect = new DialectFactoryBean();
				dialect.setDbType(dbType);
				TableMetaFactoryBean metaFactory = new TableMetaFactoryBean();
				metaFactory.setDbType(dbType);
				metaFactory.setJdbcTemplate(jdbc);
				metaFactory.setDatabaseCommonConfig(config);
				meta = metaFactory.getObject();
				IndexOperatorFactoryBean indexFactory = new IndexOperatorFactoryBean();
				indexFactory.setDbType(dbType);
				indexFactory.setJdbcTemplate(jdbc);
				indexFactory.setDatabaseCommonConfig(config);
				indexFactory.setDialect(dialect.getObject());
				index = indexFactory.getObject();
				TableOperatorFactoryBean tableFactory = new TableOperatorFactoryBean();
				tableFactory.setDbType(dbType);
				tableFactory.setJdbcTemplate(jdbc);
				tableFactory.setDatabaseCommonConfig(config);
				tableFactory.setIndexOperator(index);
				tableFactory.setDialect(dialect.getObject());
				table = tableFactory.getObject();
				view = DatabaseFactory.getViewOperator(dbType);
			} catch (Exception e) {
				// getObject declares Exception, so it is rethrown unchecked and callers need no
				// throws clause.
				throw new IllegalStateException(e);
			}
			view.setJdbcTemplate(jdbc);
			view.setDatabaseCommonConfig(config);
			// PROPS is cleared and the tenant reset so settings from an earlier test do not leak;
			// callers change PROPS only after this point.
			PROPS.clear();
			TenantContext.setTenant(null);
			// The template's own data source serves as the platform default data source until
			// tenant replaces the mock's answer.
			DataSource platform = jdbc.getDataSource();
			DynamicDataSource dataSource = mock(DynamicDataSource.class);
			when(dataSource.getResolvedDefaultDataSource()).thenReturn(platform);
			GenericApplicationContext context = new GenericApplicationContext();
			// addFirst puts PROPS ahead of the other property sources, and MapPropertySource keeps
			// the map itself, so later puts are seen on lookup.
			context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("catalog", PROPS));
			context.registerBean(ITableMeta.class, () -> meta);
			context.registerBean(DynamicDataSource.class, () -> dataSource);
			context.refresh();
			// AppUtil is static, so each new Ops replaces the context for all code that reads
			// beans or properties through it.
			new AppUtil().setApplicationContext(context);
		}

		/** 已执行的 DDL（及带参数的 update，后接参数），见 sqls */
		public String ddl() {
			// A null after excludes queries, leaving only DDL and updates that take parameters.
			return sqls(null);
		}

		/** 参数表（无参数时为空串） */
		private static String params(Object params) {
			// Only a non-empty Object[] last argument counts as parameters; for example {1, "a"}
			// becomes " [1, a]".
			return params instanceof Object[] p && p.length > 0 ? " " + asList(p) : "";
		}

		/**
		 * 执行的语句，每条一行，取后清空记录；after 不为 null 时含替身上的查询（只留 after 最后一次出现之后的部分，为空时全留）及参数。
		 */
		public String sqls(String after) {
			List<String> sqls = new ArrayList<>();
			// Needs a Mockito mock or spy, as catalog and stub return; invocations are listed in
			// call order.
			for (Invocation invocation : mockingDetails(jdbc).getInvocations()) {
				Object[] args = invocation.getRawArguments();
				String method = invocation.getMethod().getName();
				// Each statement of a batch becomes its own line.
				if ("batchUpdate".equals(method) && args[0] instanceof String[]) {
					sqls.addAll(asList((String[]) args[0]));
				} else if (("execute".equals(method) || "update".equals(method) && args.length > 1) && args[0] instanceof String) {
					sqls.add(args[0] + params(args[args.length - 1]));
				} else if (after != null && method.startsWith("query")) {
					String sql = (String) args[0];
					// lastIndexOf keeps only what follows the last occurrence of after; for
					// example, after "WHERE" on "... WHERE a = ? AND x IN (... WHERE c = ?)" keeps
					// " c = ?)"; if after is absent, the whole SQL is kept.
					int i = after.isEmpty() ? -1 : sql.lastIndexOf(after);
					sqls.add((i < 0 ? sql : sql.substring(i + after.length())) + params(args[args.length - 1]));
				}
			}
			// Clearing invocations makes each call return only the statements issued since the
			// previous call.
			clearInvocations(jdbc);
			// Runs of whitespace collapse to single spaces, so multi-line SQL compares as one
			// line.
			return sqls.stream().map(sql -> sql.replaceAll("\\s+", " ").trim()).collect(Collectors.joining("\n"));
		}
	}

	/**
	 * 字段，spec 为 "名称|类型|长度[,小数位]|可空[|默认值[|标记[|注释]]]"，空值为 null；
	 * 标记：P 主键、p 主键变更、I 索引、i 索引变更、F 外键、U 不改可空。
	 */
	public static Column col(String table, String spec) {
		// Appending "|||" pads short specs so that indexes 4 to 6 exist, and the -1 limit keeps
		// the empty parts; for example "AMOUNT|number|10,2|N|0" gives lengths 10, decimal places
		// 2, default "0", no flags and no comment.
		String[] s = (spec + "|||").split("\\|", -1);
		String[] len = s[2].split(",");
		Column c = new DefaultColumn();
		c.setTableName(table);
		c.setName(s[0]);
		c.setColumnType(s[1]);
		// The single length fills both charLen and intLen.
		c.setCharLen(Integer.parseInt(len[0]));
		c.setIntLen(Integer.parseInt(len[0]));
		c.setDecimalLen(len.length > 1 ? Integer.parseInt(len[1]) : 0);
		c.setIsNull(s[3]);
		c.setDefaultValue(s[4].isEmpty() ? null : s[4]);
		c.setComment(s[6].isEmpty() ? null : s[6]);
		c.setFormat("yyyy-MM-dd HH:mm:ss");
		// Flags are case-sensitive, so P and p are different markers.
		c.setIsPk(s[5].contains("P") ? "Y" : "N");
		c.setIsPkChange(s[5].contains("p") ? "Y" : "N");
		c.setIsIndex(s[5].contains("I") ? "Y" : "N");
		c.setIsIndexChange(s[5].contains("i") ? "Y" : "N");
		c.setIsFk(s[5].contains("F") ? "Y" : "N");
		// updateNull is true unless the flags contain U.
		c.setUpdateNull(!s[5].contains("U"));
		return c;
	}

	public static Table table(String name, String comment, Column... columns) {
		Table table = new DefaultTable();
		table.setName(name);
		table.setComment(comment);
		table.setColumnList(asList(columns));
		return table;
	}

	/** 唯一索引（类型可为 null） */
	public static Index index(String table, String name, String type, String... columns) {
		Index index = new DefaultIndex();
		index.setTableName(table);
		index.setIndexName(name);
		index.setIndexType(type);
		index.setUnique(true);
		index.setColumnList(asList(columns));
		return index;
	}

	/**
	 * 摘要，集合每项一行。字段：名称|类型|字符长度|整数位|小数位|可空|主键|外键|索引|默认值|注释；
	 * 索引：名称|字段|唯一|主键|类型|表类型|状态|注释|DDL；表：名称|注释|字段数。
	 */
	public static String describe(Object o) {
		// Collections recurse, so a list holding a table and its column list yields the table line
		// followed by one line per column.
		if (o instanceof Collection<?> items) {
			return items.stream().map(CatalogTestSupport::describe).collect(Collectors.joining("\n"));
		} else if (o instanceof Column c) {
			// String.join prints null parts as "null", which the expected strings rely on.
			return String.join("|", c.getName(), c.getColumnType(), c.getCharLen() + "", c.getIntLen() + "", c.getDecimalLen() + "",
					c.getIsNull(), c.getIsPk(), c.getIsFk(), c.getIsIndex(), c.getDefaultValue(), c.getComment());
		} else if (o instanceof Index i) {
			return String.join("|", i.getIndexName(), i.getColumnList() + "", i.isUnique() + "", i.isPkIndex() + "", i.getIndexType(),
					i.getTableType(), i.getIndexStatus(), i.getIndexComment(), i.getIndexDdl());
		}
		// Anything that is neither a collection, a column nor an index is cast to Table; other
		// types fail here.
		Table t = (Table) o;
		return t.getName() + "|" + t.getComment() + "|" + t.getColumnList().size();
	}

	/** 分页结果的总数 */
	public static int total(List<?> list) {
		// The list must be a PageList, otherwise the cast fails.
		return ((PageList<?>) list).getPageResult().getTotalCount();
	}

	/** oracle-catalog.sql 上 Oracle、达梦、神通相同的读取：只取当前 schema 的表（不含视图与 OTHER 的表、字段、注释） */
	public static void readsCatalogTables(ITableMeta meta) {
		Table order = meta.getTableByName("t_order");
		// Lower-case names come back upper-case, and columns or tables without a comment report
		// their own name as the comment (CUSTOMER_ID, T_CUSTOMER).
		assertEquals("""
				T_ORDER|订单|4
				ID|varchar|64|0|0|N|Y|N|Y|null|ID
				CUSTOMER_ID|varchar|64|0|0|Y|N|Y|Y|null|CUSTOMER_ID
				AMOUNT|number|0|10|2|N|N|N|Y|0|金额
				CREATED|date|0|0|0|Y|N|N|N|SYSDATE|CREATED""", describe(asList(order, order.getColumnList())));
		assertTrue(meta.isTableExist("t_order"));
		// v_order is a view and t_other belongs to another schema, so neither counts as existing;
		// isEmpty is false because the schema has tables.
		assertFalse(meta.isTableExist("v_order") || meta.isTableExist("t_other") || meta.isEmpty());
		assertEquals(Map.of("T_ORDER", "订单"), meta.getTablesByName("ord"));
		// Only names that exist as tables in the current schema are kept.
		assertEquals(Map.of("T_CUSTOMER", "T_CUSTOMER"), meta.getTablesByName(asList("t_customer", "t_other", "v_order")));
		assertEquals("T_CUSTOMER|T_CUSTOMER|1", describe(meta.findTablesByName(asList("t_customer"))));
		// Page 2 of size 1 over the two t_ tables holds T_CUSTOMER, with total 2.
		List<Table> page = meta.getTableModelByName(true, "t_", new DefaultPage(2, 1));
		// The overload without a page returns a plain list, not a PageList.
		List<Table> all = meta.getTableModelByName("CUSTOMER");
		assertEquals("2|T_CUSTOMER|T_CUSTOMER|1|false|T_CUSTOMER|T_CUSTOMER|1", total(page) + "|" + describe(page) + "|"
				+ (all instanceof PageList) + "|" + describe(all));
		assertEquals(asList("ID"), meta.getPKColumns("t_order"));
		assertEquals(Map.of("T_ORDER", asList("ID"), "T_CUSTOMER", asList("ID")), meta.getPKColumns(asList("t_order", "t_customer")));
	}

	/** 同上，索引；ddl 为 DDL 的前缀（没有 DDL 时为 null） */
	public static void readsCatalogIndexes(IIndexOperator index, String ddl) throws Exception {
		// IDX_ORDER_CA is a non-unique two-column index and PK_T_ORDER the unique primary-key
		// index; when ddl is set, each index's DDL is ddl followed by the index name.
		assertEquals("IDX_ORDER_CA|[CUSTOMER_ID, AMOUNT]|false|false|null|TABLE|VALID|null|" + (ddl == null ? null : ddl + "IDX_ORDER_CA")
				+ "\nPK_T_ORDER|[ID]|true|true|UNIQUE|TABLE|VALID|null|" + (ddl == null ? null : ddl + "PK_T_ORDER"),
				describe(index.getIndexsByTable("t_order")));
		// Lookups accept lower-case names, the fuzzy match finds IDX_ORDER_CA from order_c, and an
		// unknown index gives null.
		assertEquals("PK_T_ORDER|IDX_ORDER_CA|null", index.getIndex("t_order", "pk_t_order").getIndexName() + "|"
				+ index.getIndexByFuzzyMatch("order_c").get(0).getIndexName() + "|" + index.getIndex("t_order", "idx_none"));
	}

	/** 同上，视图 */
	public static void readsCatalogViews(IViewOperator view) throws Exception {
		// A null name with page 1 of size 10 lists all views: only V_ORDER, total 1; the prefix t_
		// matches no view.
		List<String> page = view.getViews(null, new DefaultPage(1, 10));
		assertEquals("[V_ORDER]|1|[V_ORDER]|[]", page + "|" + total(page) + "|" + view.getViews("v_") + "|" + view.getViews("t_"));
		List<Table> views = view.getViewsByName("v_ord", null);
		// The view's single column QTY reports type int with an integer length of 10.
		assertEquals("V_ORDER|V_ORDER|1\nQTY|int|0|10|0|Y|N|N|N|null|QTY", describe(asList(views, views.get(0).getColumnList())));
	}

	/** 仿 SYS_CONTEXT('USERENV','CURRENT_SCHEMA') */
	public static String sysContext(String namespace, String name) {
		// Returns APP, the user that h2() connects as, whatever the arguments.
		return "APP";
	}

	/** 仿 DBMS_METADATA.GET_DDL */
	public static String getDdl(String type, String name) {
		// For example, index PK_T_ORDER yields "DDL PK_T_ORDER", so callers pass "DDL " as the ddl
		// prefix.
		return "DDL " + name;
	}

	/**
	 * With an owner the text is "DDL " + owner + "." + name, for example "DDL APP.PK_T_ORDER".
	 */
	public static String getDdl(String type, String name, String owner) {
		return "DDL " + owner + "." + name;
	}
}
