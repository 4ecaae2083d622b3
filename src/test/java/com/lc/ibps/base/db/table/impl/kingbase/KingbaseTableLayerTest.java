package com.lc.ibps.base.db.table.impl.kingbase;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.column;
import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.ddl;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.impl.CatalogTestSupport;
import com.lc.ibps.base.db.table.impl.CatalogTestSupport.Ops;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.*;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 人大金仓：H2 PostgreSQL 模式中的仿字典（kingbase-catalog.sql，名字小写）上执行，H2 没有的写法按仿字典的存法改写。
 */
class KingbaseTableLayerTest {

	private final DatabaseCommonConfig config = new DatabaseCommonConfig();

	private JdbcTemplate jdbc;

	private Ops ops;

	@BeforeEach
	void setUp() throws Exception {
		jdbc = CatalogTestSupport.catalog(";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE", sql -> sql.replaceAll("(?i)INFORMATION_SCHEMA\\.", "kb.")
				.replaceAll("(?i)UNNEST\\((indkey)\\)", "$1").replaceAll("(?i)ANY\\((conkey)::int\\[\\]\\)", "$1"), "kingbase-catalog.sql");
		ops = new Ops("kingbase", jdbc, config);
	}

	/**
	 * PG 模式的类型、日期默认值按方言、改为 NOT NULL。
	 */
	@Test
	void createAndAlterTable() throws Exception {
		Column id = column("t_demo", "id", "varchar", 64, "N", null);
		id.setIsPk("Y");
		Column amount = column("t_demo", "amount", "number", 10, "N", "0");
		amount.setDecimalLen(2);
		Column created = column("t_demo", "created", "date", 0, "Y", "2024-01-02 10:20:30");
		created.setFormat("yyyy-MM-dd HH:mm:ss");
		Column qty = column("t_demo", "qty", "int", 8, "Y", null);
		qty.setIsIndex("Y");
		Table table = new DefaultTable();
		table.setName("t_demo");
		table.setColumnList(asList(id, amount, created, qty, column("t_demo", "remark", "clob", 0, "Y", null)));
		ops.table.createTable(table);
		ops.table.addColumnBatch("t_demo", asList(column("t_demo", "note", "varchar", 20, "Y", "n")));
		ops.table.updateColumn("t_demo", "name", column("t_demo", "title", "varchar", 50, "N", null));
		qty.setIsIndexChange("Y");
		qty.setIsIndex("N");
		ops.table.updateColumnBatch("t_demo", asList("qty"), asList(qty));
		ops.table.dropTable("t_none");
		ops.table.dropTable("t_order");
		assertEquals(asList("CREATE TABLE t_demo ( id VARCHAR(64) , amount DECIMAL(12,2) DEFAULT (0) NOT NULL ,"
				+ " created TIMESTAMP(3) DEFAULT (TO_TIMESTAMP('2024-01-02 10:20:30','YYYY-MM-DD HH24:MI:SS')) NULL ,"
				+ " qty BIGINT NULL , remark TEXT NULL , CONSTRAINT PK_t_demo PRIMARY KEY (id) )",
				"CREATE INDEX IDX_T_DEMO_QTY ON t_demo(qty)",
				"ALTER TABLE t_demo ADD note VARCHAR(20) DEFAULT ('n') NULL", "ALTER TABLE t_demo RENAME COLUMN name TO title",
				"ALTER TABLE t_demo ALTER title TYPE VARCHAR(50)", "ALTER TABLE t_demo ALTER title SET NOT NULL",
				"ALTER TABLE t_demo ALTER qty TYPE BIGINT",
				"ALTER TABLE t_demo ALTER qty SET DEFAULT NULL", "DROP INDEX IDX_T_DEMO_QTY",
				"DROP TABLE t_order"), ddl(jdbc));
	}

	/**
	 * 大写的名称与小写的字典相比对；无注释的表也列出；不开租户时不按前缀过滤。
	 */
	@Test
	void tableMeta() {
		Table order = ops.meta.getTableByName("t_order");
		assertEquals(asList("id|varchar|64|0|0|N|Y|N|Y|null|id", "customer_id|varchar|64|0|0|Y|N|Y|Y|null|customer_id",
				"amount|number|0|10|2|N|N|N|Y|null|金额", "created|date|0|0|0|Y|N|N|N|null|created"),
				order.getColumnList().stream().map(CatalogTestSupport::describe).collect(Collectors.toList()));
		assertEquals("订单", order.getComment());
		assertTrue(ops.meta.isTableExist("t_order"));
		assertFalse(ops.meta.isTableExist("t_none") || ops.meta.isEmpty());
		assertEquals(Map.of("t_order", "订单", "t_customer", "t_customer"), ops.meta.getTablesByName(""));
		assertEquals(Collections.singletonMap("t_customer", null), ops.meta.getTablesByName(asList("t_customer")));
		assertEquals(1, ops.meta.findTablesByName(asList("t_customer")).get(0).getColumnList().size());
		var page = (PageList<Table>) ops.meta.getTableModelByName(true, "t_", new DefaultPage(2, 1));
		assertEquals("2|t_customer|1", page.getPageResult().getTotalCount() + "|" + page.get(0).getName() + "|" + page.get(0).getColumnList().size());
		assertEquals(asList("id"), ops.meta.getPKColumns("t_order"));
		assertEquals(Map.of("t_order", asList("id"), "t_customer", asList("id")), ops.meta.getPKColumns(asList("t_order", "t_customer")));
	}

	/**
	 * 按表、按名称、模糊查找索引，每字段一行合并。
	 */
	@Test
	void indexes() throws Exception {
		Index index = new DefaultIndex();
		index.setTableName("t_order");
		index.setIndexName("idx_a");
		index.setIndexType("UNIQUE");
		index.setColumnList(asList("customer_id", "amount"));
		ops.index.createIndex(index);
		ops.index.dropIndex("t_order", "idx_a");
		ops.index.rebuildIndex("t_order", "idx_a");
		assertEquals(asList("CREATE UNIQUE INDEX IDX_A ON t_order(customer_id,amount)", "DROP INDEX IDX_A", "ALTER INDEX idx_a REBUILD"), ddl(jdbc));
		Function<Index, String> describe = i -> i.getIndexName() + "|" + i.getColumnList() + "|" + i.isPkIndex() + "|" + i.getIndexComment();
		assertEquals(asList("pk_t_order|[id]|true|null", "idx_order_ca|[customer_id, amount]|false|组合索引"),
				ops.index.getIndexsByTable("t_order").stream().map(describe).collect(Collectors.toList()));
		assertEquals("idx_order_ca|[customer_id, amount]|false|组合索引", describe.apply(ops.index.getIndex("t_order", "idx_order_ca")));
		assertEquals("idx_order_ca", ops.index.getIndexByFuzzyMatch("order_c").get(0).getIndexName());
	}

	/**
	 * 视图体在过滤特殊字符时原样写入，视图名前不加 current_schema()。
	 */
	@Test
	void views() throws Exception {
		config.setSpecialEnable(true);
		ops.view.createOrRep("v_order", "SELECT id FROM t_order WHERE id <> 'a'");
		assertEquals(asList("CREATE OR REPLACE VIEW v_order as (SELECT id FROM t_order WHERE id <> 'a')"), ddl(jdbc));
		var page = (PageList<String>) ops.view.getViews(null, new DefaultPage(1, 10));
		assertEquals("[v_order]|1|[v_order]", page + "|" + page.getPageResult().getTotalCount() + "|" + ops.view.getViews("v"));
		Column qty = ops.view.getViewsByName("v_", null).get(0).getColumnList().get(0);
		assertEquals("qty|int|19|number", qty.getName() + "|" + qty.getColumnType() + "|" + qty.getIntLen() + "|" + ops.view.getType("DECIMAL"));
	}
}
