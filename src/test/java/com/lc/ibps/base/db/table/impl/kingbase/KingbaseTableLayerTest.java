/*
 * Runs dbType kingbase against H2 in PostgreSQL mode with lower-cased names, over a fake
 * dictionary script. Each catalog query is rewritten before it runs. tableOperator and the first
 * index check compare recorded DDL. The other tests read tables, indexes and views back from the
 * dictionary, and tenantSchema points index lookups at a schema that has none.
 */
package com.lc.ibps.base.db.table.impl.kingbase;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.table.model.*;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.*;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * 人大金仓：H2 PostgreSQL 模式中的仿字典（kingbase-catalog.sql）上执行，H2 没有的写法改写。
 */
class KingbaseTableLayerTest {

	/**
	 * The rewriter points INFORMATION_SCHEMA queries at schema kb and removes query forms H2
	 * cannot run. For example, "UNNEST(indkey)" becomes "indkey" and "ANY(conkey::int[])" becomes
	 * "conkey".
	 */
	private final Ops ops = new Ops("kingbase", catalog(";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE", sql -> sql.replaceAll("(?i)INFORMATION_SCHEMA\\.", "kb.")
			.replaceAll("(?i)UNNEST\\((indkey)\\)", "$1").replaceAll("(?i)ANY\\((conkey)::int\\[\\]\\)", "$1"), "kingbase-catalog.sql"));

	/** BIGINT、TEXT，日期默认值按方言，SET NOT NULL；外键字段取消索引时不删索引 */
	@Test
	void tableOperator() throws Exception {
		// number 10,2 comes out as DECIMAL(12,2), int 8 as BIGINT and clob as TEXT. The date
		// default becomes TO_TIMESTAMP.
		ops.table.createTable(table("t_demo", null, col("t_demo", "id|varchar|64|N||P"), col("t_demo", "amount|number|10,2|N|0"),
				col("t_demo", "created|date|0|Y|2024-01-02 10:20:30"), col("t_demo", "qty|int|8|Y||I"), col("t_demo", "remark|clob|0|Y")));
		// The default n is written quoted, as ('n').
		ops.table.addColumnBatch("t_demo", asList(col("t_demo", "note|varchar|20|Y|n")));
		// The rename is followed by separate statements for the new type and for SET NOT NULL.
		ops.table.updateColumn("t_demo", "name", col("t_demo", "title|varchar|50|N"));
		ops.table.updateColumnBatch("t_demo", asList("qty", "customer_id"), asList(col("t_demo", "qty|int|8|Y||i"), col("t_demo", "customer_id|varchar|64|Y||Fi")));
		// t_none is not in the dictionary, so only the drop of t_order is recorded.
		ops.table.dropTable("t_none");
		ops.table.dropTable("t_order");
		assertEquals("""
				CREATE TABLE t_demo ( id VARCHAR(64) , amount DECIMAL(12,2) DEFAULT (0) NOT NULL ,\
				 created TIMESTAMP(3) DEFAULT (TO_TIMESTAMP('2024-01-02 10:20:30','YYYY-MM-DD HH24:MI:SS')) NULL ,\
				 qty BIGINT NULL , remark TEXT NULL , CONSTRAINT PK_t_demo PRIMARY KEY (id) )
				CREATE INDEX IDX_T_DEMO_QTY ON t_demo(qty)
				ALTER TABLE t_demo ADD note VARCHAR(20) DEFAULT ('n') NULL
				ALTER TABLE t_demo RENAME COLUMN name TO title
				ALTER TABLE t_demo ALTER title TYPE VARCHAR(50)
				ALTER TABLE t_demo ALTER title SET NOT NULL
				ALTER TABLE t_demo ALTER qty TYPE BIGINT
				ALTER TABLE t_demo ALTER qty SET DEFAULT NULL
				ALTER TABLE t_demo ALTER customer_id TYPE VARCHAR(64)
				ALTER TABLE t_demo ALTER customer_id SET DEFAULT NULL
				DROP INDEX IDX_T_DEMO_QTY
				DROP TABLE t_order""", ops.ddl());
	}

	/** 名称按大写比对；无注释的表也列出；不开租户时不按前缀过滤；其他 schema 的同名表不相干 */
	@Test
	void tableMeta() {
		Table order = ops.meta.getTableByName("t_order");
		// Names and types stay lower-case as stored. amount shows precision 10 and scale 2 with
		// comment 金额, and uncommented columns show their own names.
		assertEquals("""
				t_order|订单|4
				id|varchar|64|0|0|N|Y|N|Y|null|id
				customer_id|varchar|64|0|0|Y|N|Y|Y|null|customer_id
				amount|number|0|10|2|N|N|N|Y|null|金额
				created|date|0|0|0|Y|N|N|N|null|created""", describe(List.of(order, order.getColumnList())));
		assertTrue(ops.meta.isTableExist("t_order"));
		assertFalse(ops.meta.isTableExist("t_none") || ops.meta.isEmpty());
		// The filter lookup lists t_customer, which has no comment, with its name as the value.
		assertEquals(Map.of("t_order", "订单", "t_customer", "t_customer"), ops.meta.getTablesByName(""));
		// The lookup by name list maps the same uncommented table to null instead of to its name.
		assertEquals(Collections.singletonMap("t_customer", null), ops.meta.getTablesByName(asList("t_customer")));
		// This is compared as text, so the result keeps the requested order and a null value.
		assertEquals("{t_order=订单, t_customer=null}", ops.meta.getTablesByName(asList("t_order", "t_customer")).toString());
		assertEquals("t_customer|t_customer|1", describe(ops.meta.findTablesByName(asList("t_customer"))));
		// With true, the entry on page 2, one row per page, carries its one column, and the total
		// is 2.
		List<Table> page = ops.meta.getTableModelByName(true, "t_", new DefaultPage(2, 1));
		assertEquals("2|t_customer|t_customer|1", total(page) + "|" + describe(page));
		assertEquals(asList("id"), ops.meta.getPKColumns("t_order"));
		assertEquals(Map.of("t_order", asList("id"), "t_customer", asList("id")), ops.meta.getPKColumns(asList("t_order", "t_customer")));
	}

	/** 按表与模糊查找有 SQL；名称按大写比对；读出唯一与主键标志 */
	@Test
	void indexOperator() throws Exception {
		ops.index.createIndex(index("t_order", "idx_a", "UNIQUE", "customer_id", "amount"));
		ops.index.dropIndex("t_order", "idx_a");
		ops.index.rebuildIndex("t_order", "idx_a");
		// createIndex and dropIndex upper-case the name to IDX_A, while rebuildIndex writes idx_a
		// as given.
		assertEquals("CREATE UNIQUE INDEX IDX_A ON t_order(customer_id,amount)\nDROP INDEX IDX_A\nALTER INDEX idx_a REBUILD", ops.ddl());
		Function<Index, String> describe = i -> i.getIndexName() + "|" + i.getColumnList() + "|" + i.isUnique() + "|" + i.isPkIndex() + "|"
				+ i.getIndexComment();
		String ca = "idx_order_ca|[customer_id, amount]|false|false|组合索引";
		// The key index comes first with its unique and key flags set. The composite index follows
		// with its comment.
		assertEquals(asList("pk_t_order|[id]|true|true|null", ca), ops.index.getIndexsByTable("t_order").stream().map(describe).toList());
		assertEquals(ca, describe.apply(ops.index.getIndex("t_order", "idx_order_ca")));
		// order_c finds the composite index and pk_ finds the key index, each as the first match.
		assertEquals(asList(ca, "pk_t_order|[id]|true|true|null"), asList(describe.apply(ops.index.getIndexByFuzzyMatch("order_c").get(0)),
				describe.apply(ops.index.getIndexByFuzzyMatch("pk_").get(0))));
	}

	/** 名称条件中的引号是参数的一部分；视图体不过滤特殊字符，视图名前不加 current_schema()；decimal 为 number */
	@Test
	void viewOperator() throws Exception {
		// The quote is part of a bound value, so all three lookups simply find nothing.
		assertEquals("[]|[]|[]", ops.view.getViews("v'") + "|" + ops.view.getViews("v'", new DefaultPage(1, 10)) + "|" + ops.view.getViewsByName("v'", null));
		ops.config.setSpecialEnable(true);
		ops.view.createOrRep("v_order", "SELECT id FROM t_order WHERE id <> 'a'");
		assertEquals("CREATE OR REPLACE VIEW v_order as (SELECT id FROM t_order WHERE id <> 'a')", ops.ddl());
		List<String> page = ops.view.getViews(null, new DefaultPage(1, 10));
		// The paged and unpaged listings agree, and the total is 1.
		assertEquals("[v_order]|1|[v_order]", page + "|" + total(page) + "|" + ops.view.getViews("v"));
		Column qty = ops.view.getViewsByName("v_", null).get(0).getColumnList().get(0);
		// The dictionary view's qty column reads as int with precision 19. getType maps DECIMAL to
		// number.
		assertEquals("qty|int|0|19|0|Y|N|N|N|null|qty|number", describe(qty) + "|" + ops.view.getType("DECIMAL"));
	}

	/** 租户的 schema（参数）中查索引：other 中没有 */
	@Test
	void tenantSchema() throws Exception {
		tenant("other");
		// The fuzzy lookup returns null here, not an empty list.
		assertEquals("[]|null", ops.index.getIndexsByTable("t_order") + "|" + ops.index.getIndexByFuzzyMatch("order_c"));
		TenantContext.setTenant(null);
	}
}
