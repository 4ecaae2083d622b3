/*
 * Exercises the table, metadata, index and view operators for dbType h2 on an in-memory H2
 * database, where every statement really runs. Results are checked by reading the catalog back
 * rather than by comparing DDL text, except for an index's stored DDL. columns() and describe
 * reduce a table state to pipe-separated lines so that one string comparison covers all of it. The
 * index and view tests create their base tables with plain JDBC first. tenantSchema creates schema
 * TEN and checks that creation and reads both go through it.
 */
package com.lc.ibps.base.db.table.impl.h2;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.*;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * H2：内存库中真实执行，结果经元数据读回。
 */
class H2TableLayerTest {

	private final Ops ops = new Ops("h2", h2(""));

	/**
	 * Returns t_order's described columns, one line each, with fields such as name, type, length,
	 * precision, scale, flags, default and comment.
	 */
	private String columns() {
		return describe(ops.meta.getColumnsByTableName("t_order"));
	}

	@Test
	void tableOperator() throws Exception {
		// Each column is one spec string. As the listing below shows, "amt|number|10,2|Y|1.5"
		// reads back as length 0, precision 10, scale 2, nullable, default 1.5.
		ops.table.createTable(table("t_order", "订单", col("t_order", "id|varchar|64|N||P"), col("t_order", "name_|varchar|50|N|a'b|I|名称"),
				col("t_order", "amt|number|10,2|Y|1.5"), col("t_order", "d|date|0|Y|2020-01-02 03:04:05"), col("t_order", "cnt|int|19|Y"),
				col("t_order", "memo|clob|0|Y")));
		ops.table.updateTableComment("t_order", "订单'表");
		ops.table.addColumn("t_order", col("t_order", "code|varchar|20|N|x|I|编码"));
		ops.table.addColumnBatch("t_order", List.of(col("t_order", "due|date|0|Y|||到期")));
		// The quote in 订单'表 survives the round trip unchanged.
		assertEquals("订单'表", ops.meta.getTableByName("t_order").getComment());
		// MEMO is the last created column, and CODE and DUE are appended after it. This shared
		// tail therefore ends both expected listings.
		String added = """
				MEMO|clob|0|0|0|Y|N|N|N|null|MEMO
				CODE|varchar|20|0|0|N|N|N|Y|x|编码
				DUE|date|0|0|0|Y|N|N|N|null|到期""";
		// Names come back upper-cased, and a column without a comment shows its own name, as AMT
		// does. int 19 reads as precision 19 with length 0.
		assertEquals("""
				ID|varchar|64|0|0|N|Y|N|Y|null|ID
				NAME_|varchar|50|0|0|N|N|N|Y|a'b|名称
				AMT|number|0|10|2|Y|N|N|N|1.5|AMT
				D|date|0|0|0|Y|N|N|N|2020-01-02 03:04:05|D
				CNT|int|0|19|0|Y|N|N|N|null|CNT
				""" + added, columns());

		ops.jdbc.execute("CREATE TABLE W_ITEM (ID VARCHAR(64) PRIMARY KEY, ORDER_ID VARCHAR(64))");
		// Links w_item.order_id to t_order.id. ORDER_ID, the second column of w_item, then reads
		// as a foreign key.
		ops.table.addForeignKey("t_order", "w_item", "id", "order_id");
		assertEquals("Y", ops.meta.getColumnsByTableName("w_item").get(1).getIsFk());
		// The flag goes back to N after dropping fk_item, which shows that addForeignKey gave the
		// key that name.
		ops.table.dropForeignKey("w_item", "fk_item");
		assertEquals("N", ops.meta.getColumnsByTableName("w_item").get(1).getIsFk());
		ops.table.dropTable("w_item");
		assertFalse(ops.meta.isTableExist("w_item"));
		// Dropping the now missing table a second time must not throw.
		ops.table.dropTable("w_item");

		// amt becomes price, with precision 12,2, not null, default 2 and comment 价格. PRICE takes
		// AMT's place in the listing.
		ops.table.updateColumn("t_order", "amt", col("t_order", "price|number|12,2|N|2||价格"));
		// name_ widens to 80 and turns nullable. cnt becomes the key, which is why ID shows key
		// flag N and CNT shows Y below.
		ops.table.updateColumnBatch("t_order", List.of("name_", "cnt"), List.of(col("t_order", "name_|varchar|80|Y||i"),
				col("t_order", "cnt|int|19|N||Pp")));
		assertEquals("""
				ID|varchar|64|0|0|N|N|N|N|null|ID
				NAME_|varchar|80|0|0|Y|N|N|N|null|NAME_
				PRICE|number|0|12|2|N|N|N|N|2|价格
				D|date|0|0|0|Y|N|N|N|2020-01-02 03:04:05|D
				CNT|int|0|19|0|N|Y|N|Y|null|CNT
				""" + added, columns());
		// Only CNT remains a primary key column after the batch update.
		assertEquals(List.of("CNT"), ops.meta.getPKColumns("t_order"));
	}

	@Test
	void tableMeta() {
		// A fresh in-memory database reports no tables.
		assertTrue(ops.meta.isEmpty());
		ops.jdbc.batchUpdate("CREATE TABLE T_PARENT (ID VARCHAR(64), CODE VARCHAR(20), CONSTRAINT PK_T_PARENT PRIMARY KEY (ID, CODE))",
				"COMMENT ON TABLE T_PARENT IS 'parent'",
				"CREATE TABLE T_CHILD (ID BIGINT PRIMARY KEY, P_ID VARCHAR(64), P_CODE VARCHAR(20), FOREIGN KEY (P_ID, P_CODE) REFERENCES T_PARENT)",
				"CREATE VIEW V_CHILD AS SELECT ID FROM T_CHILD");
		// A view does not count as a table, and an unknown name is reported absent.
		assertFalse(ops.meta.isEmpty() || ops.meta.isTableExist("v_child") || ops.meta.isTableExist("t_none"));
		assertTrue(ops.meta.isTableExist("t_child"));
		Table child = ops.meta.getTableByName("t_child");
		// The table name keeps the case of the argument, t_child. The missing comment falls back
		// to the stored name T_CHILD, and the composite reference marks both P_ID and P_CODE as
		// foreign keys.
		assertEquals("""
				t_child|T_CHILD|3
				ID|int|0|19|0|N|Y|N|Y|null|ID
				P_ID|varchar|64|0|0|Y|N|Y|Y|null|P_ID
				P_CODE|varchar|20|0|0|Y|N|Y|Y|null|P_CODE
				T_PARENT|parent|2""", describe(List.of(child, child.getColumnList(), ops.meta.getTableByName("T_PARENT"))));
		// Both tables match t_. T_CHILD has no comment, so its name is its value.
		assertEquals(Map.of("T_CHILD", "T_CHILD", "T_PARENT", "parent"), ops.meta.getTablesByName("t_"));
		// Names that do not exist are left out of the result.
		assertEquals(Map.of("T_PARENT", "parent"), ops.meta.getTablesByName(List.of("t_parent", "t_none")));
		assertEquals("T_CHILD|T_CHILD|3", describe(ops.meta.findTablesByName(List.of("t_child"))));
		List<Table> page = ops.meta.getTableModelByName(false, "t_", new DefaultPage(2, 1));
		// Page 2 with one row per page gives a total of 2 and returns T_PARENT. With false the
		// entry carries no columns, so its count is 0.
		assertEquals("2|2|T_PARENT|parent|0", total(page) + "|" + ((PageList<Table>) page).getPageResult().getPage() + "|" + describe(page));
		assertEquals("T_PARENT|parent|2", describe(ops.meta.getTableModelByName("parent")));
		// Key columns come back in key order, ID then CODE.
		assertEquals(List.of("ID", "CODE"), ops.meta.getPKColumns("t_parent"));
		assertEquals(Map.of("T_PARENT", List.of("ID", "CODE"), "T_CHILD", List.of("ID")), ops.meta.getPKColumns(List.of("t_parent", "T_CHILD")));
	}

	/** 用户建的索引带 DDL，约束生成的没有 */
	@Test
	void indexOperator() throws Exception {
		ops.jdbc.execute("CREATE TABLE T_I (ID VARCHAR(64) PRIMARY KEY, A VARCHAR(10), B VARCHAR(10))");
		Index index = index("t_i", "idx_ab", "UNIQUE", "a", "b");
		ops.index.createIndex(index);
		// The index keeps the statement as issued, in the caller's lower case.
		assertEquals("CREATE UNIQUE INDEX idx_ab ON t_i(a,b)", index.getIndexDdl());
		// Read back from H2, the name, the columns and the stored DDL are all upper-case.
		String ab = "IDX_AB|[A, B]|true|false|UNIQUE|TABLE|null|null|CREATE UNIQUE INDEX IDX_AB ON T_I(A,B)";
		assertEquals(ab, describe(ops.index.getIndex("t_i", "IDX_AB")));
		// The index H2 generated for the primary key, PRIMARY_KEY_1, is listed after IDX_AB and
		// has no DDL.
		assertEquals(ab + "\nPRIMARY_KEY_1|[ID]|true|true|null|TABLE|null|null|null", describe(ops.index.getIndexsByTable("t_i")));
		// The fragment x_a is enough to find IDX_AB.
		assertEquals(ab, describe(ops.index.getIndexByFuzzyMatch("x_a")));
		ops.index.rebuildIndex("t_i", "idx_ab");
		// After a rebuild the index reads back the same, and the lower-case name still finds it.
		assertEquals(ab, describe(ops.index.getIndex("t_i", "idx_ab")));
		ops.index.dropIndex("t_i", "idx_ab");
		assertNull(ops.index.getIndex("t_i", "idx_ab"));
	}

	@Test
	void viewOperator() throws Exception {
		ops.jdbc.execute("CREATE TABLE T_V (ID VARCHAR(64) PRIMARY KEY, NAME_ VARCHAR(20))");
		ops.view.createOrRep("v_a", "SELECT ID FROM T_V");
		ops.view.createOrRep("v_a", "SELECT ID, NAME_ FROM T_V WHERE NAME_ <> 'x'");
		ops.view.createOrRep("v_b", "SELECT NAME_ FROM T_V");
		// The second createOrRep on v_a replaces the view instead of failing. null lists every
		// view, and _b narrows the list to V_B.
		assertEquals("[V_A, V_B]|[V_B]", ops.view.getViews(null) + "|" + ops.view.getViews("_b"));
		List<String> page = ops.view.getViews("v_", new DefaultPage(2, 1));
		// Page 2 with one row per page holds V_B, and the total is 2.
		assertEquals("[V_B]|2", page + "|" + total(page));
		List<Table> views = ops.view.getViewsByName("a", null);
		// V_A has the two columns of its replaced definition, not the single column of the first
		// one.
		assertEquals("""
				V_A|V_A|2
				ID|varchar|64|0|0|Y|N|N|N|null|ID
				NAME_|varchar|20|0|0|Y|N|N|N|null|NAME_""", describe(List.of(views, views.get(0).getColumnList())));
	}

	/** 租户的 schema（参数）：表、索引、视图建在其中，也从其中读出 */
	@Test
	void tenantSchema() throws Exception {
		ops.jdbc.execute("CREATE SCHEMA TEN");
		// T_O is created before any tenant is set, so it must not appear in TEN's table list
		// below.
		ops.jdbc.execute("CREATE TABLE T_O (ID INT)");
		tenant("ten");
		ops.table.createTable(table("t_t", null, col("t_t", "id|varchar|64|N||P"), col("t_t", "a|varchar|10|Y||I")));
		ops.view.createOrRep("v_t", "SELECT ID FROM T_T");
		// In TEN, T_T is the only table and its key is ID. It has two indexes, one for the key and
		// one for the I-flagged A, and V_T is its only view.
		assertEquals("{T_T=T_T}|[ID]|2|[V_T]", ops.meta.getTablesByName("") + "|" + ops.meta.getPKColumns("t_t") + "|"
				+ ops.index.getIndexsByTable("t_t").size() + "|" + ops.view.getViews(null));
		TenantContext.setTenant(null);
	}
}
