/*
 * Checks the SQL Server table, index and view layers with no server: ops wraps the "mssql"
 * implementations around a stub that answers from rows, and records each statement with its bound
 * parameters. Each test puts canned results into rows before the call that reads them, then
 * compares the recorded SQL as text. ops.ddl() and ops.sqls(filter) return only what was recorded
 * since their previous call, so each assertion covers just the calls made since the one before.
 * Paging SQL from the dialect is instead run for real on an in-memory H2 database in SQL Server
 * mode.
 */
package com.lc.ibps.base.db.table.impl.sqlserver;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.*;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.*;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SQLServer：没有服务器，检查替身上发出的 SQL 与读出的结果。
 */
class SQLServerTableLayerTest {

	/**
	 * Header of the canned column-metadata result; each row after it gives its values in this
	 * order, e.g. IS_PK 1 marks the key column.
	 */
	private static final String COLUMNS = "TABLE_NAME,NAME,TYPENAME,LENGTH,PRECISIONS,SCALE,DEFAULTVALUE,NULLABLE,DESCRIPTION,IS_PK,IS_FK,IS_IDX";

	/**
	 * Keys are SQL fragments and values are canned results: a header, then rows, split by
	 * semicolons, with comma-separated fields.
	 */
	private final Map<String, String> rows = new LinkedHashMap<>();

	/**
	 * JUnit builds a new instance for each test method, so canned rows and recorded SQL never
	 * carry over between tests.
	 */
	private final Ops ops = new Ops("mssql", stub(rows));

	/** 删默认约束（名字由库生成；表名、字段名为参数） */
	private static String dropDefault(String column) {
		// Expected text of a default-constraint drop: the constraint name is looked up in
		// sys.default_constraints and dropped through a dynamic EXEC; the bracket lists the bound
		// parameters, table then column.
		return "DECLARE @s SYSNAME SET @s=SCHEMA_NAME() DECLARE @id INT SET @id=OBJECT_ID(QUOTENAME(@s)+N'.'+?) DECLARE @df SYSNAME SELECT @df=name"
				+ " FROM sys.default_constraints WHERE parent_object_id=@id AND parent_column_id=COLUMNPROPERTY(@id,?,'ColumnId')"
				+ " IF @df IS NOT NULL EXEC('ALTER TABLE '+@s+'.t_order DROP CONSTRAINT '+@df) [t_order, " + column + "]";
	}

	/** 注释（扩展属性）有则更新，无则新增；表名、字段名与说明为参数 */
	private static String comment(String column, String text) {
		// A table comment passes NULL for the column level, so one template serves both:
		// comment(null, "订单") targets the table and comment("id_", "主键") the id_ column.
		String target = "'SCHEMA',@s,'TABLE',@t," + (column == null ? "NULL,NULL" : "'COLUMN',@c");
		return "DECLARE @s SYSNAME SET @s=SCHEMA_NAME() DECLARE @t SYSNAME SET @t=? DECLARE @c SYSNAME SET @c=? DECLARE @v NVARCHAR(4000) SET @v=?"
				+ " IF EXISTS(SELECT 1 FROM fn_listextendedproperty('MS_Description'," + target + ")) EXEC sp_updateextendedproperty 'MS_Description',@v,"
				+ target + " ELSE EXEC sp_addextendedproperty 'MS_Description',@v," + target + " [t_order, " + column + ", " + text + "]";
	}

	/**
	 * 改字段时约束与索引先删后建，改名用 sp_rename，改类型须写可空性，默认值为新的默认约束。
	 */
	@Test
	void tableOperator() throws Exception {
		rows.put("COUNT(1) FROM sys.tables", "C;1");
		ops.table.createTable(table("t_order", "订单", col("t_order", "id_|varchar|64|N||P|主键"), col("t_order", "name_|varchar|50|N|a'b|I"),
				col("t_order", "amount_|number|10,2|Y|0")));
		ops.table.addColumnBatch("t_order", asList(col("t_order", "remark_|varchar|200|Y||I|备注"),
				col("t_order", "created_|date|0|N|2024-01-01 00:00:00")));
		ops.table.addColumn("t_order", col("t_order", "code_|varchar|20|Y"));
		// Worked mappings: varchar becomes NVARCHAR, number 10,2 becomes DECIMAL(12,2) as the
		// precision grows by the scale (10+2), date becomes DATETIME, and the default a'b becomes
		// N'a''b' with the quote doubled. The key column carries no NOT NULL of its own because
		// the PRIMARY KEY clause covers it.
		assertEquals(String.join("\n", "CREATE TABLE t_order ( id_ NVARCHAR(64) , name_ NVARCHAR(50) DEFAULT N'a''b' NOT NULL ,"
				+ " amount_ DECIMAL(12,2) DEFAULT 0 NULL , CONSTRAINT PK_t_order PRIMARY KEY (id_) )", comment(null, "订单"),
				comment("id_", "主键"), "CREATE INDEX idx_t_order_name_ ON t_order(name_)", "ALTER TABLE t_order ADD remark_ NVARCHAR(200) NULL",
				comment("remark_", "备注"), "CREATE INDEX idx_t_order_remark_ ON t_order(remark_)",
				"ALTER TABLE t_order ADD created_ DATETIME DEFAULT '2024-01-01 00:00:00' NOT NULL",
				"ALTER TABLE t_order ADD code_ NVARCHAR(20) NULL"), ops.ddl());

		// The first list holds the old names, matched by position to the new specs: nm is renamed
		// to name_, and amount_ keeps its name.
		ops.table.updateColumnBatch("t_order", asList("nm", "amount_"), asList(col("t_order", "name_|varchar|100|N|x|Ppi|名称"),
				col("t_order", "amount_|number|10,2|Y||Ii")));
		// Type int with length 19 comes out as BIGINT, and the old default is dropped before the
		// new one is added.
		ops.table.updateColumn("t_order", "amount_", col("t_order", "amount_|int|19|N|1"));
		ops.table.updateTableComment("t_order", "O'rder");
		ops.table.addForeignKey("t_order", "w_order_item", "id_", "order_id_");
		ops.table.dropForeignKey("w_order_item", "fk_order_item");
		ops.table.dropTable("t_order");
		// With the count now 0 the table reads as missing, so the next dropTable adds nothing; the
		// expected list holds a single DROP TABLE.
		rows.put("COUNT(1) FROM sys.tables", "C;0");
		ops.table.dropTable("t_order");
		// The key constraint and the index are dropped before any column change, since SQL Server
		// refuses ALTER COLUMN on a column they depend on. Each column then loses its default
		// constraint, is renamed, is altered with an explicit NULL or NOT NULL, and gets its new
		// default; the key is added back afterwards.
		assertEquals(String.join("\n", "ALTER TABLE t_order DROP CONSTRAINT PK_t_order", "DROP INDEX idx_t_order_name_ ON t_order",
				dropDefault("nm"), "EXEC sp_rename N't_order.nm',N'name_','COLUMN'", "ALTER TABLE t_order ALTER COLUMN name_ NVARCHAR(100) NOT NULL",
				"ALTER TABLE t_order ADD DEFAULT N'x' FOR name_", comment("name_", "名称"),
				"ALTER TABLE t_order ADD CONSTRAINT PK_t_order PRIMARY KEY (name_)", dropDefault("amount_"),
				"ALTER TABLE t_order ALTER COLUMN amount_ DECIMAL(12,2) NULL", "CREATE INDEX idx_t_order_amount_ ON t_order(amount_)",
				dropDefault("amount_"), "ALTER TABLE t_order ALTER COLUMN amount_ BIGINT NOT NULL", "ALTER TABLE t_order ADD DEFAULT 1 FOR amount_",
				comment(null, "O'rder"), "ALTER TABLE w_order_item ADD CONSTRAINT fk_order_item FOREIGN KEY (order_id_) REFERENCES t_order (id_)"
						+ " ON DELETE CASCADE", "ALTER TABLE w_order_item DROP CONSTRAINT fk_order_item", "DROP TABLE t_order"), ops.ddl());
	}

	/**
	 * MAX 为大字段，默认值去括号与引号，字段按表名（不分大小写）分到各表。
	 */
	@Test
	void tableMeta() {
		// Answers the paging count query, which is where the page's total of 3 comes from.
		rows.put("count(1) from (", "C;3");
		rows.put("COUNT(1) FROM sys.tables", "C;1");
		// t_user has an empty comment, so getTablesByName reports its name in place of the
		// comment.
		rows.put("FROM sys.tables o", "NAME,COMMENT;t_order,订单;t_user,");
		// The rows exercise read-side mappings: T_ORDER in upper case is still grouped under
		// t_order, length -1 (MAX) reads as clob, decimal 12,2 reads back as number 10,2, and
		// defaults lose their wrapping parentheses and N'' quotes, so ((0)) becomes 0 and
		// (N'a''b') becomes a'b.
		rows.put("AS TYPENAME", COLUMNS + ";t_order,id_,nvarchar,64,0,0,,N,,1,0,0;T_ORDER,user_id_,bigint,,19,0,,Y,用户,0,1,2"
				+ ";t_order,amount_,decimal,,12,2,((0)),N,,0,0,0;t_order,memo_,nvarchar,-1,0,0,(N'a''b'),Y,,0,0,0"
				+ ";t_order,created_,datetime,,23,3,(getdate()),Y,,0,0,0");
		rows.put("c.name AS COLUMN_NAME", "TABLE_NAME,COLUMN_NAME;t_order,id_;t_user,id_;t_user,code_");
		assertTrue(ops.meta.isTableExist("t_order"));
		// DefaultPage(2, 1) asks for page 2 with one row per page, which becomes row numbers
		// BETWEEN 2 AND 2; the filter o'r is bound as %o'r% rather than spliced into the SQL.
		List<Table> page = ops.meta.getTableModelByName(false, "o'r", new DefaultPage(2, 1));
		String listing = "SELECT o.name AS NAME, CAST(ep.value AS NVARCHAR(4000)) AS COMMENT FROM sys.tables o LEFT JOIN sys.extended_properties ep"
				+ " ON ep.class=1 AND ep.major_id=o.object_id AND ep.minor_id=0 AND ep.name='MS_Description'"
				+ " WHERE SCHEMA_NAME(o.schema_id)=SCHEMA_NAME() AND o.name LIKE ? ";
		// An empty filter returns every recorded query: the count wraps the listing as a subquery,
		// and the page adds ROW_NUMBER ordered by name inside the inner select.
		assertEquals("SELECT COUNT(1) FROM sys.tables WHERE SCHEMA_NAME(schema_id)=SCHEMA_NAME() AND name=? [t_order]\nselect count(1) from ("
				+ listing + ") tmp_count [%o'r%]\nSELECT * FROM ("
				+ listing.replace(" FROM sys.tables", " , ROW_NUMBER() OVER (ORDER BY o.name) tmp_row_number FROM sys.tables") + ") tmp_paged WHERE tmp_row_number BETWEEN 2 AND 2 ORDER BY tmp_row_number [%o'r%]", ops.sqls(""));
		assertEquals(3, total(page));

		Table table = ops.meta.getTableByName("t_order");
		assertEquals("{t_order=订单, t_user=t_user}", ops.meta.getTablesByName("ord").toString());
		ops.meta.getPKColumns("t_order");
		// Key columns come back grouped per table in key order: one for t_order and two for
		// t_user.
		assertEquals(Map.of("t_order", asList("id_"), "t_user", asList("id_", "code_")), ops.meta.getPKColumns(asList("t_order", "t_user")));
		assertEquals("""
				AND o.name IN (?) ORDER BY NAME [t_order]
				AND o.name=? ORDER BY c.column_id [t_order]
				AND o.name LIKE ? ORDER BY NAME [%ord%]
				AND o.name=? ORDER BY ic.key_ordinal [t_order]
				AND o.name IN (?,?) ORDER BY o.name, ic.key_ordinal [t_order, t_user]""", ops.sqls("SCHEMA_NAME()"));
		// The key column's empty comment falls back to its name; only user_id_, with IS_FK 1 and a
		// nonzero IS_IDX, shows Y in the foreign-key and index places.
		assertEquals("""
				t_order|订单|5
				id_|varchar|64|0|0|N|Y|N|N|null|id_
				user_id_|int|0|19|0|Y|N|Y|Y|null|用户
				amount_|number|0|10|2|N|N|N|N|0|amount_
				memo_|clob|-1|0|0|Y|N|N|N|a'b|memo_
				created_|date|0|0|0|Y|N|N|N|getdate()|created_""", describe(List.of(table, table.getColumnList())));
		assertEquals(2, ops.meta.getTablesByName(asList("t_order", "t_user")).size());
		// t_user has no rows in the canned column result, so it lists 0 columns.
		assertEquals("t_order|订单|5\nt_user|t_user|0", describe(ops.meta.findTablesByName(asList("t_order", "t_user"))));
		List<Table> all = ops.meta.getTableModelByName("ord");
		// Without a page argument the result is a plain list, not a PageList, and it still carries
		// the columns.
		assertEquals("false|5", (all instanceof PageList) + "|" + all.get(0).getColumnList().size());
		assertFalse(ops.meta.isEmpty());
	}

	@Test
	void indexOperator() throws Exception {
		// Two rows share idx_order_ca, one per column, and are merged into one index with both
		// columns in row order; type 1 reads as CLUSTERED, type 2 as NONCLUSTERED, and IS_DISABLED
		// 1 as UNUSABLE.
		rows.put("AS IS_PK_INDEX", "INDEX_NAME,INDEX_TYPE,TABLE_NAME,TABLE_TYPE,IS_UNIQUE,IS_PK_INDEX,COLUMN_NAME,IS_DISABLED"
				+ ";PK_t_order,1,t_order,U ,1,1,id_,0;idx_order_ca,2,t_order,U ,0,0,customer_id_,1"
				+ ";idx_order_ca,2,t_order,U ,0,0,amount_,1");
		ops.index.createIndex(index("t_order", "idx_a", "NONCLUSTERED", "customer_id_", "amount_"));
		ops.index.dropIndex("t_order", "idx_a");
		ops.index.rebuildIndex("t_order", "idx_a");
		assertEquals("""
				CREATE UNIQUE NONCLUSTERED INDEX idx_a ON t_order(customer_id_,amount_)
				DROP INDEX idx_a ON t_order
				ALTER INDEX idx_a ON t_order REBUILD""", ops.ddl());
		assertEquals("""
				PK_t_order|[id_]|true|true|CLUSTERED|TABLE|VALID|null|null
				idx_order_ca|[customer_id_, amount_]|false|false|NONCLUSTERED|TABLE|UNUSABLE|null|null""",
				describe(ops.index.getIndexsByTable("t_order")));
		assertEquals("PK_t_order", ops.index.getIndex("t_order", "PK_t_order").getIndexName());
		ops.index.getIndexByFuzzyMatch("order");
		assertEquals("""
				AND o.name=? ORDER BY o.name, i.name, ic.key_ordinal [t_order]
				AND o.name=? AND i.name=? ORDER BY o.name, i.name, ic.key_ordinal [t_order, PK_t_order]
				AND i.name LIKE ? ORDER BY o.name, i.name, ic.key_ordinal [%order%]""", ops.sqls("SCHEMA_NAME()"));
	}

	/** 租户的 schema 是参数 */
	@Test
	void tenantSchema() throws Exception {
		// Under tenant te'n the schema is bound as a parameter, quote included, in place of
		// SCHEMA_NAME().
		assertEquals("""
				SELECT COUNT(1) FROM sys.tables WHERE SCHEMA_NAME(schema_id)=? AND name=? [te'n, t_demo]
				AND o.name=? ORDER BY o.name, i.name, ic.key_ordinal [te'n, t_demo]
				AND o.name LIKE ? ORDER BY o.name [te'n, %v%]""", tenantLookups(ops, "te'n", "SCHEMA_NAME(o.schema_id)=?"));
		ops.table.updateTableComment("t_order", "订单");
		// The tenant left in effect by tenantLookups still applies, so the schema becomes the
		// first parameter of the comment statement.
		assertEquals(comment(null, "订单").replace("@s=SCHEMA_NAME()", "@s=?").replace("[t_order", "[te'n, t_order"), ops.ddl());
		// Clears the tenant so later tests read the default schema through SCHEMA_NAME() again.
		TenantContext.setTenant(null);
	}

	/**
	 * 第二页起行号在原查询中按原 ORDER BY 计算（限定名、未选出的列、选择列表的别名可用），排在原有列之后；
	 * DISTINCT 整体作子查询。H2 的 SQL Server 模式执行。
	 */
	@Test
	void dialectPaging() throws Exception {
		// Paging is executed rather than compared as text, so the rows each page returns are
		// checked.
		JdbcTemplate jdbc = h2(";MODE=MSSQLServer");
		jdbc.execute("CREATE TABLE T_PAGE (ID INT, NAME VARCHAR(9), GRP INT)");
		jdbc.execute("INSERT INTO T_PAGE VALUES (1, 'a', 1), (2, 'b', 1), (3, 'c', 2), (4, 'd', 2), (5, 'e', 3)");
		jdbc.execute("CREATE TABLE T_OTHER (ID INT, NAME VARCHAR(9))");
		jdbc.execute("INSERT INTO T_OTHER VALUES (10, 'x'), (11, 'y'), (12, 'z')");
		Dialect dialect = DatabaseFactory.getDialect("mssql");
		StringBuilder pages = new StringBuilder();
		// getLimitString(sql, offset, limit) is called with offsets 0, 2 and 4 and two rows each.
		// Ordering by GRP desc, then ID, gives 5,3,4,1,2, so the pages are [5,3], [4,1] and [2];
		// the union sorted by NAME gives ids 1,2,3,4,5,10,11,12, so [1,2], [3,4] and [5,10].
		for (int offset = 0; offset <= 4; offset += 2) {
			pages.append(firstColumn(jdbc, dialect.getLimitString("select p.ID, p.NAME from T_PAGE p where 1=1 order by p.GRP desc, p.ID", offset, 2)))
					.append(firstColumn(jdbc, dialect.getLimitString("select p.NAME nm from T_PAGE p order by nm", offset, 2)))
					.append(firstColumn(jdbc, dialect.getLimitString(
							"select p.ID, p.NAME from T_PAGE p union all select o.ID, o.NAME from T_OTHER o order by NAME", offset, 2)));
		}
		// 合并查询首页也整体包装；DISTINCT 包装后按去掉限定符或换成别名的输出列排序
		for (String distinct : asList("p.GRP from T_PAGE p order by p.GRP desc", "p.* from T_PAGE p order by p.NAME desc",
				"p.NAME nm from T_PAGE p order by p.NAME")) {
			// Each distinct query skips two rows: groups 3,2,1 leave [1], names descending e to a
			// leave ids [3,2], and names ascending leave [c,d].
			pages.append(firstColumn(jdbc, dialect.getLimitString("select distinct " + distinct, 2, 2)));
		}
		// The last query skips one of the distinct groups 1,2,3 and takes one row, giving [2].
		assertEquals("[5, 3][a, b][1, 2][4, 1][c, d][3, 4][2][e][5, 10][1][3, 2][c, d]|[2]", pages + "|"
				+ firstColumn(jdbc, dialect.getLimitString("select distinct GRP from T_PAGE order by GRP", 1, 1)));
	}

	/** 各行第一列，如结果类型为单值的映射查询所取 */
	private static List<Object> firstColumn(JdbcTemplate jdbc, String sql) {
		// Depends on queryForList keeping the select order inside each row map, so the first value
		// is the first selected column.
		return jdbc.queryForList(sql).stream().map(row -> row.values().iterator().next()).toList();
	}

	/** 先删后建，各自一批；视图语句不过滤特殊字符 */
	@Test
	void viewOperator() throws Exception {
		rows.put("count(1) from (", "C;2");
		rows.put("FROM sys.views o", "NAME,COMMENT,tmp_row_number;v_order,订单视图,1;v_user,,2");
		rows.put("AS TYPENAME", COLUMNS + ";v_order,id_,nvarchar,64,0,0,,Y,,0,0,0");
		ops.config.setSpecialEnable(true);
		// The name v_order; loses its semicolon once special filtering is on, while the view body
		// keeps its quoted '1'; the drop and the create are recorded as two separate statements.
		ops.view.createOrRep("v_order;", "SELECT id_ FROM t_order WHERE status_='1'");
		// The drop check binds the view name to OBJECT_ID as a parameter.
		assertEquals("IF OBJECT_ID(?,'V') IS NOT NULL DROP VIEW v_order [v_order]\nCREATE VIEW v_order AS SELECT id_ FROM t_order WHERE status_='1'",
				ops.ddl());
		assertEquals(asList("v_order", "v_user"), ops.view.getViews("ord"));
		List<String> page = ops.view.getViews("ord", new DefaultPage(2, 1));
		// The stub returns both canned rows whatever the page, so the first is v_order; the total
		// of 2 comes from the count.
		assertEquals("v_order|2", page.get(0) + "|" + total(page));
		// v_user's empty comment falls back to its name, and null filters still list both views.
		assertEquals("v_order|订单视图|1\nv_user|v_user|0", describe(ops.view.getViewsByName(null, null)));
		assertEquals("AND o.name LIKE ? ORDER BY o.name [%ord%]", ops.sqls("SCHEMA_NAME()").split("\n")[0]);
	}
}
