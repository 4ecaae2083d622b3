/*
 * Runs the table layer (table, index and view operators and the table metadata reader) against a
 * live database, with one subclass per server type supplying the type, URL pattern, platform
 * schema and expected text. The constructor splits the expected text into keyed values, builds a
 * DynamicDataSource with a JdbcTemplate over it, and takes the operators from
 * CatalogTestSupport.Ops for that type. It then refreshes a small Spring context so AppUtil, the
 * data source and ITableMeta can be looked up, and runs the tenant SQL script. Every test names
 * its objects with the random prefix P. reset() runs before each test and turns tenancy off;
 * dropAll() runs after each test and removes P-prefixed tenant rows, views and tables in every
 * schema. The tenant switch lives in props, which backs a property source, so tenant() and reset()
 * flip it without refreshing the context.
 */
package com.lc.ibps.base.db.table.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourceDefService;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.ognl.IbpsOgnl;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.IViewOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * 表层各项工作在真实服务器上跑一遍（MariaDB、PostgreSQL 各一个子类）。操作类按 DatabaseConfigure 经工厂 bean 装配；
 * 最小 Spring 上下文提供 AppUtil、ITableMeta 与租户查平台库用的 DynamicDataSource（默认数据源即平台库）。
 * 两库相同的结果直接断言，不同的按键与子类给出的期望比较（see，本次前缀 P 从结果中去掉）。
 * 期望文本每行"键: 值"，以制表符开头的行接上一值；键 comment 是建表用的注释（MySQL 建表不转义其中的引号）。
 * 表、视图都以 P 开头，第二个 schema 为 ibps_tenant。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class ServerTableLayerTest {

	/**
	 * "tl" plus the first six characters of a random UUID and an underscore, e.g. "tl3f9a1c_";
	 * being static, it is shared by every test in one JVM, and see() strips it so expected texts
	 * hold bare names.
	 */
	private static final String P = "tl" + UUID.randomUUID().toString().substring(0, 6) + "_";

	/**
	 * Backing map of the first property source; MapPropertySource reads the map on each lookup, so
	 * entries put or removed after refresh are seen at once.
	 */
	private final Map<String, Object> props = new HashMap<>();
	/**
	 * Expected values by key, filled by the constructor and read by see() or directly.
	 */
	private final Map<String, String> expected = new HashMap<>();
	private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
	private final String dbType, home;
	private final JdbcTemplate jdbc;
	private final ITableMeta meta;
	private final IIndexOperator index;
	private final ITableOperator table;
	private final IViewOperator view;

	/**
	 * @param url  带 %s 的地址，%s 为主机（test.db.host，默认 127.0.0.1）
	 * @param home 平台库的 schema（information_schema 中的名字）
	 */
	protected ServerTableLayerTest(String dbType, String url, String home, String expected) throws Exception {
		this.dbType = dbType;
		this.home = home;
		String key = null;
		// A line starting with a tab continues the previous value: "a: x" followed by "\ty" gives
		// a = "x\ny".
		for (String line : expected.split("\n")) {
			if (line.startsWith("\t")) {
				this.expected.merge(key, line.trim(), (a, b) -> a + "\n" + b);
			} else {
				// The key is the text before the first ": "; any non-continuation line without it,
				// a blank one included, makes substring throw.
				key = line.substring(0, line.indexOf(": "));
				this.expected.put(key, line.substring(key.length() + 2));
			}
		}
		DataSourceProperties properties = new DataSourceProperties();
		properties.setUrl(String.format(url, System.getProperty("test.db.host", "127.0.0.1")));
		properties.setUsername("ibps");
		properties.setPassword("ibps");
		DynamicDataSource dataSource = new DynamicDataSource(properties, new DataSourceDefService(new DataSourceConfig()));
		jdbc = new JdbcTemplate(dataSource);
		// The operators are built over the same JdbcTemplate the test uses for its own SQL, so
		// they and the assertions see the same database.
		CatalogTestSupport.Ops ops = new CatalogTestSupport.Ops(dbType, jdbc);
		meta = ops.meta;
		index = ops.index;
		table = ops.table;
		view = ops.view;
		// The application name matches the provider_id_ that tenant() writes into
		// ibps_saas_tenant_schema.
		props.putAll(Map.of("db.dbType", dbType, "spring.application.name", "tl-test"));
		// addFirst gives these values precedence over the context's other property sources.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource(dbType, props));
		context.registerBean("appUtil", AppUtil.class);
		context.registerBean(DynamicDataSource.class, () -> dataSource);
		context.registerBean("tableMeta", ITableMeta.class, () -> meta);
		// Must follow the property source and bean registrations; beans registered after refresh
		// would not be available.
		context.refresh();
		// With the PER_CLASS lifecycle the constructor runs once per test class, so this script
		// runs once before all of that class's tests.
		new ResourceDatabasePopulator(new ClassPathResource("sql/tenant/" + dbType + ".sql")).execute(dataSource);
	}

	/**
	 * AppUtil 指向本上下文（其他测试可能换过），租户关闭。
	 */
	@BeforeEach
	void reset() {
		// Other tests may have pointed AppUtil at a different context, so it is re-pointed here
		// before each test.
		context.getBean(AppUtil.class).setApplicationContext(context);
		props.remove("com.lc.db.tenant.enabled");
		TenantContext.setTenant(null);
	}

	/**
	 * 删除本次建的租户记录、表与视图（两个 schema；视图先删，表按名倒序以先删引用方）。
	 */
	@AfterEach
	void dropAll() {
		// Clears the tenant first, so cleanup runs with tenancy off, as the next test will.
		reset();
		jdbc.update("delete from ibps_saas_tenant_schema where tenant_id_ like ?", P + "%");
		jdbc.update("delete from ibps_saas_tenant where id_ like ?", P + "%");
		// No schema filter, so both the platform schema and ibps_tenant are scanned; "VIEW" sorts
		// after "BASE TABLE", so descending type drops views before the tables they select from,
		// and descending names drop P+"op_t" before P+"op_p", which it references.
		for (Map<String, Object> row : jdbc.queryForList("select table_schema s, table_name n, table_type k from information_schema.tables"
				+ " where table_name like ? order by table_type desc, table_name desc", P + "%")) {
			jdbc.execute((row.get("k").equals("VIEW") ? "drop view " : "drop table ") + row.get("s") + "." + row.get("n"));
		}
	}

	private void see(String key, Object actual) {
		// A List is joined one element per line and anything else goes through String.valueOf; P
		// is removed before comparing, and the key is also the failure message.
		String text = actual instanceof List<?> list ? String.join("\n", list.stream().map(String::valueOf).toList()) : String.valueOf(actual);
		assertEquals(expected.get(key), text.replace(P, ""), key);
	}

	private static Table newTable(String name, String comment, Column... columns) {
		Table table = new DefaultTable();
		table.setName(name);
		table.setComment(comment);
		table.setColumnList(List.of(columns));
		return table;
	}

	/**
	 * 字段；flags 中 P 主键、F 外键、I 索引、N 不可为空，K 主键变更、X 索引变更。
	 */
	private static Column col(String tableName, String name, String type, int len, String defaultValue, String flags, String comment) {
		// len is set as both character length and integer length; only "number" gets two decimals.
		// Flags are read by substring: "PN" gives isPk Y and isNull N, and an empty string gives a
		// nullable column with every flag N.
		Column column = new DefaultColumn();
		column.setTableName(tableName);
		column.setName(name);
		column.setColumnType(type);
		column.setCharLen(len);
		column.setIntLen(len);
		column.setDecimalLen("number".equals(type) ? 2 : 0);
		column.setDefaultValue(defaultValue);
		column.setFormat("yyyy-MM-dd HH:mm:ss");
		column.setIsPk(flags.contains("P") ? "Y" : "N");
		column.setIsFk(flags.contains("F") ? "Y" : "N");
		column.setIsIndex(flags.contains("I") ? "Y" : "N");
		column.setIsNull(flags.contains("N") ? "N" : "Y");
		column.setIsPkChange(flags.contains("K") ? "Y" : "N");
		column.setIsIndexChange(flags.contains("X") ? "Y" : "N");
		column.setComment(comment);
		return column;
	}

	/**
	 * 每个字段一行：名称 类型 字符长/整数位/小数位 可空 主键 外键 索引 默认值 注释。
	 */
	private static List<String> describe(List<Column> columns) {
		// The default value and comment may be null; String.join writes them as "null".
		return columns.stream().map(c -> String.join(" ", c.getName(), c.getColumnType(), c.getCharLen() + "/" + c.getIntLen() + "/" + c.getDecimalLen(),
				c.getIsNull(), c.getIsPk(), c.getIsFk(), c.getIsIndex(), c.getDefaultValue(), c.getComment())).toList();
	}

	private static String describe(Index i) {
		return String.join(" ", i.getIndexName(), i.getTableName(), String.join(",", i.getColumnList()), i.getIndexType(),
				"unique=" + i.isUnique(), "pk=" + i.isPkIndex(), i.getIndexDdl());
	}

	/**
	 * 表或视图所在的 schema（排序）。
	 */
	private List<String> schemas(String name) {
		return jdbc.queryForList("select table_schema from information_schema.tables where table_name = ? order by 1", String.class, name);
	}

	@Test
	void tableOperator() throws Exception {
		// p is the parent table, t the child whose pid column later references p.id.
		String p = P + "op_p", t = P + "op_t";
		table.createTable(newTable(p, null, col(p, "id", "varchar", 64, null, "PN", null)));
		// The comment comes from the expected text, because each server quotes it differently.
		table.createTable(newTable(t, expected.get("comment"), col(t, "id", "varchar", 64, null, "PN", null),
				col(t, "name_", "varchar", 50, "a'b", "IN", "名称"), col(t, "amt", "number", 10, "1.5", "", null),
				col(t, "n", "int", 10, "7", "", null), col(t, "d", "date", 0, "2020-01-02 03:04:05", "", null),
				col(t, "memo", "clob", 0, null, "", null), col(t, "pid", "varchar", 64, null, "F", "上级")));
		Table created = meta.getTableByName(t);
		assertEquals(expected.get("comment"), created.getComment());
		see("created", describe(created.getColumnList()));
		jdbc.update("insert into " + t + " (id) values ('1')");
		// Only id is given, so the defaults fill the rest: "a'b" comes back unescaped, 1.5 in a
		// two-decimal column reads 1.50, and n reads 7.
		assertEquals("{name_=a'b, amt=1.50, n=7}", jdbc.queryForMap("select name_, amt, n from " + t).toString());
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), jdbc.queryForObject("select d from " + t, Timestamp.class));
		table.updateTableComment(t, "订单表");
		assertEquals("订单表", meta.getTableByName(t).getComment());

		// 外键：删父行连带删子行；去掉后标志复原
		table.addForeignKey(p, t, "id", "pid");
		// Index 6 is pid, the seventh column in creation order.
		assertEquals("Y", meta.getColumnsByTableName(t).get(6).getIsFk());
		jdbc.update("insert into " + p + " values ('1')");
		jdbc.update("update " + t + " set pid = '1'");
		// The cascade removes the child row too, leaving t empty; the later queryForMap depends on
		// this, since it needs exactly one row.
		jdbc.update("delete from " + p);
		assertEquals(0, jdbc.queryForObject("select count(1) from " + t, Integer.class));
		// The constraint name "fk_" + child table is the name this test expects addForeignKey to
		// have used.
		table.dropForeignKey(t, "fk_" + t);
		assertEquals("N", meta.getColumnsByTableName(t).get(6).getIsFk());

		table.addColumn(t, col(t, "code", "varchar", 20, "x", "IN", "编码"));
		table.addColumnBatch(t, List.of(col(t, "qty", "number", 8, "0", "N", null), col(t, "due", "date", 0, null, "", "到期")));
		// 改名、类型、默认值与非空；name_ 去索引并改为无默认值的非空，d 加索引，主键从 id 移到 n 并改名为 no
		table.updateColumn(t, "amt", col(t, "price", "number", 12, "2", "N", "价格"));
		// Old names pair with the new columns by position: name_ to name_, d to d, n to no.
		table.updateColumnBatch(t, List.of("name_", "d", "n"), List.of(col(t, "name_", "varchar", 80, null, "NX", null),
				col(t, "d", "date", 0, null, "IX", null), col(t, "no", "int", 19, null, "PNK", "编号")));
		assertEquals(List.of("no"), meta.getPKColumns(t));
		see("altered", describe(meta.getColumnsByTableName(t)));
		// name_ and no must be supplied, because both are now non-null with no default.
		jdbc.update("insert into " + t + " (id, name_, no) values ('2', 'n', 2)");
		// The new defaults apply to the inserted row: price 2 reads 2.00 and qty 0 reads 0.00 (two
		// decimals each), code reads x.
		assertEquals("{price=2.00, code=x, qty=0.00}", jdbc.queryForMap("select price, code, qty from " + t).toString());
		// 单个字段改主键：去掉原主键，加上新主键
		table.updateColumn(t, "id", col(t, "id", "varchar", 64, null, "PNK", null));
		assertEquals(List.of("id"), meta.getPKColumns(t));

		// 非主键、非外键、不可为空又无默认值的字段
		String outcome;
		// A server may reject the column or accept it. Index 10 is the new column: id, name_,
		// price, no, d, memo, pid, code, qty and due take indexes 0 to 9.
		try {
			table.addColumn(t, col(t, "bad", "date", 0, null, "N", null));
			outcome = String.valueOf(describe(meta.getColumnsByTableName(t)).get(10));
		} catch (BaseException e) {
			outcome = "rejected";
		}
		see("notNullWithoutDefault", outcome);

		table.dropTable(t);
		// The second drop hits a table that no longer exists and must not throw.
		table.dropTable(t);
		assertFalse(meta.isTableExist(t));
	}

	@Test
	void tableMeta() throws Exception {
		String a = P + "m_a", b = P + "m_b", c = P + "m_c";
		// a has a composite primary key and b a composite foreign key to it, plus an index on n; c
		// has no comment; the ibps_tenant copy shares the prefix but must stay invisible while
		// tenancy is off.
		jdbc.batchUpdate("CREATE TABLE " + a + " (id BIGINT, k2 VARCHAR(8), PRIMARY KEY (id, k2))",
				"CREATE TABLE " + b + " (id VARCHAR(32), k INT, a_id BIGINT, a_k2 VARCHAR(8), n DECIMAL(12,2) DEFAULT 0 NOT NULL, t TEXT,"
						+ " d TIMESTAMP NULL, PRIMARY KEY (id, k), FOREIGN KEY (a_id, a_k2) REFERENCES " + a + " (id, k2))",
				"CREATE INDEX " + b + "_n ON " + b + " (n)", "CREATE TABLE " + c + " (x INT)", "CREATE TABLE ibps_tenant." + P + "m_o (x INT)");
		table.updateTableComment(b, "乙");
		// PostgreSQL 改写表（换 relfilenode）后注释仍按 oid 找到
		jdbc.execute("TRUNCATE TABLE " + b);
		// Lookup is case-insensitive: the upper-cased name still matches.
		assertTrue(meta.isTableExist(b.toUpperCase()));
		assertFalse(meta.isTableExist(P + "m_o"));
		assertFalse(meta.isEmpty());
		Table tb = meta.getTableByName(b);
		// A table without a comment reports its own name as the comment.
		assertEquals(List.of("乙", c), List.of(tb.getComment(), meta.getTableByName(c).getComment()));
		see("columns", describe(tb.getColumnList()));
		see("columnTypes", tb.getColumnList().stream().map(meta::getColumnType).toList());

		// The filter is upper-cased to check case-insensitive matching; TreeMap fixes the order
		// for comparison.
		see("tablesByFilter", new TreeMap<>(meta.getTablesByName(P + "M_")));
		// Names with no table behind them are left out, not mapped to null.
		assertEquals(Map.of(b, "乙"), meta.getTablesByName(List.of(b.toUpperCase(), P + "none")));
		List<Table> found = meta.findTablesByName(List.of(a.toUpperCase(), c));
		assertEquals(List.of(a, c), found.stream().map(Table::getName).sorted().toList());
		// a has two columns and c one, giving 3.
		assertEquals(3, found.stream().mapToInt(x -> x.getColumnList().size()).sum());
		List<Table> all = meta.getTableModelByName(P + "m_");
		assertEquals(List.of(a, b, c), all.stream().map(Table::getName).sorted().toList());
		Table listed = all.stream().filter(x -> x.getName().equals(b)).findFirst().get();
		assertEquals(List.of("乙", describe(tb.getColumnList())), List.of(listed.getComment(), describe(listed.getColumnList())));
		// Page 2 of size 2 over three tables holds one table: total 3, two pages, page 2. The
		// false flag returns tables without their columns, hence size 0.
		PageList<Table> page = (PageList<Table>) meta.getTableModelByName(false, P + "m_", new DefaultPage(2, 2));
		assertEquals(List.of(1, 3, 2, 2, 0), List.of(page.size(), page.getPageResult().getTotalCount(), page.getPageResult().getTotalPages(),
				page.getPageResult().getPage(), page.get(0).getColumnList().size()));

		assertEquals(List.of("id", "k2"), meta.getPKColumns(a));
		// c has no primary key, so it has no entry in the map.
		assertEquals(Map.of(a, List.of("id", "k2"), b, List.of("id", "k")), meta.getPKColumns(List.of(a, b, c)));
	}

	@Test
	void indexOperator() throws Exception {
		String t = P + "i_t", name = P + "i_ab";
		jdbc.execute("CREATE TABLE " + t + " (id INT PRIMARY KEY, a VARCHAR(10), b INT)");
		Index ix = new DefaultIndex();
		ix.setIndexName(name);
		ix.setTableName(t);
		ix.setIndexType("UNIQUE");
		// Columns are listed in b, a order to check that order is kept in the DDL and on
		// read-back.
		ix.setColumnList(List.of("b", "a"));
		index.createIndex(ix);
		see("indexDdl", ix.getIndexDdl());
		index.rebuildIndex(t, name);
		// The index name is upper-cased to check case-insensitive lookup.
		String read = describe(index.getIndex(t, name.toUpperCase()));
		see("index", read);
		see("indexesByTable", index.getIndexsByTable(t).stream().map(ServerTableLayerTest::describe).sorted().toList());
		// The pattern P+"i_a" matches only the created index, so the fuzzy search returns exactly
		// the entry read above.
		assertEquals(List.of(read), index.getIndexByFuzzyMatch(P + "i_a").stream().map(ServerTableLayerTest::describe).toList());
		index.dropIndex(t, name);
		// Only the primary key's index is left.
		assertEquals(1, index.getIndexsByTable(t).size());
	}

	/**
	 * 视图，及方言的分页、计数 SQL 与日期表达式由服务器执行。
	 */
	@Test
	void viewOperatorAndDialect() throws Exception {
		String t = P + "v_t", va = P + "v_a", vb = P + "v_b";
		jdbc.execute("CREATE TABLE " + t + " (id INT, name VARCHAR(20), amt DECIMAL(12,2), d TIMESTAMP NULL)");
		jdbc.update("INSERT INTO " + t + " VALUES (1, 'a', 1.5, '2020-01-02 03:04:05')");
		view.createOrRep(va, "select id, name from " + t);
		view.createOrRep(vb, "select id, amt from " + t);
		// Calling again for vb replaces the view, so it ends with three columns.
		view.createOrRep(vb, "select id, amt, d from " + t);
		List<String> views = view.getViews(P + "v_");
		assertEquals(List.of(va, vb), views.stream().sorted().toList());
		PageList<String> names = (PageList<String>) view.getViews(P + "v_", new DefaultPage(2, 1));
		// Page 2 with page size 1 holds only the second name, with total 2.
		assertEquals(List.of(List.of(views.get(1)), 2, 2), List.of(names, names.getPageResult().getTotalCount(), names.getPageResult().getPage()));

		PageList<Table> paged = (PageList<Table>) view.getViewsByName(vb, new DefaultPage(1, 10));
		assertEquals(List.of(vb, 1, 1), List.of(paged.get(0).getName(), paged.getPageResult().getTotalCount(), paged.getPageResult().getPage()));
		see("viewColumns", describe(paged.get(0).getColumnList()));
		assertEquals(List.of("id", "name"), view.getViewsByName(va, null).get(0).getColumnList().stream().map(Column::getName).toList());
		// Server type names map to the layer's types: integer and numeric types to "number",
		// timestamp to "date".
		assertEquals(List.of("number", "number", "date"), List.of(view.getType("int4"), view.getType("numeric"), view.getType("timestamp")));

		// dateFieldFormat renders the column as text in the given pattern, so the stored timestamp
		// reads back as that string.
		String field = IbpsOgnl.dateFieldFormat("d", dbType, "yyyy-MM-dd HH:mm:ss");
		assertEquals("2020-01-02 03:04:05", jdbc.queryForObject("SELECT " + field + " FROM " + t, String.class));
		// dateValueFormat parses a day-first literal, so 02/01/2020 means 2 January and equals the
		// stored row.
		String value = IbpsOgnl.dateValueFormat("'02/01/2020 03:04:05'", dbType, "dd/MM/yyyy HH:mm:ss");
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(1) FROM " + t + " WHERE d = " + value, Integer.class));
	}

	/**
	 * 开启租户，登记租户（schema 为空即表隔离）并设为当前租户。
	 */
	private void tenant(String id, String schema) {
		// The tenant id also serves as its code.
		jdbc.update("insert into ibps_saas_tenant (id_, code_, status_) values (?, ?, 'passed')", id, id);
		jdbc.update("insert into ibps_saas_tenant_schema (tenant_id_, provider_id_, schema_, schema_status_) values (?, 'tl-test', ?, 'CREATED')", id,
				schema);
		// Seen at once through the live property source; reset() removes it again.
		props.put("com.lc.db.tenant.enabled", "true");
		TenantContext.setTenant(Map.of("id", id, "code", id));
	}

	/**
	 * schema 型租户：DDL、列表与各查询都落在 ibps_tenant，平台库里的同名表（主键、外键、索引、注释不同）不相干。
	 */
	@Test
	void schemaTenant() throws Exception {
		String t = P + "s_a", v = P + "s_v";
		// The platform copy is created before tenancy is on, with a different key (code), a self
		// foreign key from n to code, and an index on n, so stray reads from it would change the
		// results.
		table.createTable(newTable(t, "public", col(t, "id", "int", 10, null, "", null), col(t, "code", "int", 10, null, "P", "public code"),
				col(t, "n", "int", 10, null, "I", null)));
		table.addForeignKey(t, t, "code", "n");
		tenant(P + "s", "ibps_tenant");
		// The same table name is created again, this time in ibps_tenant.
		table.createTable(newTable(t, "tenant table", col(t, "id", "varchar", 20, null, "PN", null), col(t, "code", "varchar", 20, "x", "IN", "code")));
		table.addColumn(t, col(t, "n", "number", 8, "1", "", null));
		view.createOrRep(v, "select id from " + t);
		assertEquals(List.of("ibps_tenant", home), schemas(t));
		assertEquals(List.of("ibps_tenant"), schemas(v));
		assertTrue(meta.isTableExist(t));
		assertFalse(meta.isEmpty());
		Table read = meta.getTableByName(t);
		assertEquals("tenant table", read.getComment());
		see("tenantColumns", describe(read.getColumnList()));
		List<Table> listed = meta.getTableModelByName(P);
		assertEquals(List.of(t), listed.stream().map(Table::getName).toList());
		assertEquals(describe(read.getColumnList()), describe(listed.get(0).getColumnList()));
		assertEquals(List.of("id"), meta.getPKColumns(t));
		assertEquals(Map.of(t, List.of("id")), meta.getPKColumns(List.of(t)));
		// The tenant copy's indexes cover id (primary key) and code, not the platform copy's n.
		assertEquals(List.of("code", "id"), index.getIndexsByTable(t).stream().map(i -> String.join(",", i.getColumnList())).sorted().toList());
		// The name "idx_" + table + "_code" is the one this test expects createTable to give the
		// indexed column.
		index.rebuildIndex(t, "idx_" + t + "_code");
		assertEquals(t, index.getIndexByFuzzyMatch("idx_" + t).get(0).getTableName());
		// WITH 定义的名字不加 schema；无法解析的视图语句，视图也建在租户的 schema
		String w = P + "s_w", u = P + "s_u";
		view.createOrRep(w, "with x as (select id from " + t + ") select id from x");
		view.createOrRep(u, "select id from " + t + " where " + expected.get("unparsed"));
		assertEquals(List.of(u, v, w), view.getViews(P).stream().sorted().toList());
		// The views are dropped directly in ibps_tenant before the table they select from is
		// dropped.
		for (String name : List.of(u, v, w)) {
			jdbc.execute("drop view ibps_tenant." + name);
		}
		table.dropTable(t);
		// Only the platform copy remains after the tenant drop.
		assertEquals(List.of(home), schemas(t));
	}

	/**
	 * 表隔离的租户：表建在平台库，表列表只列租户编码前缀的表；视图列表仍在平台库的 schema。
	 */
	@Test
	void tableTenant() throws Exception {
		// A null schema registers a tenant isolated by table rather than by schema.
		tenant(P + "t", null);
		for (String t : List.of(P + "t_a", P + "z_a")) {
			// P+"t_a" starts with the tenant code P+"t" and P+"z_a" does not, so only the first
			// belongs to the tenant.
			table.createTable(newTable(t, null, col(t, "id", "int", 10, null, "PN", null), col(t, "c", "varchar", 10, null, "", null)));
		}
		view.createOrRep(P + "t_v", "select id from " + P + "t_a");
		assertEquals(List.of(home), schemas(P + "t_a"));
		// The true flag loads columns: one matching table with two columns.
		PageList<Table> page = (PageList<Table>) meta.getTableModelByName(true, P, new DefaultPage(1, 10));
		assertEquals(List.of(1, P + "t_a", 2), List.of(page.getPageResult().getTotalCount(), page.get(0).getName(), page.get(0).getColumnList().size()));
		assertEquals(List.of(P + "t_v"), view.getViews(P));
		assertEquals(List.of(P + "t_v"), view.getViews(P, new DefaultPage(1, 10)));
	}
}
