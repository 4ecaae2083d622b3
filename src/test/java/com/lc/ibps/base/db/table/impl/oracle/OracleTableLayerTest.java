package com.lc.ibps.base.db.table.impl.oracle;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.column;
import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.ddl;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.ognl.IbpsOgnl;
import com.lc.ibps.base.db.table.impl.CatalogTestSupport;
import com.lc.ibps.base.db.table.impl.CatalogTestSupport.Ops;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.*;

import java.sql.Timestamp;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Oracle：H2 Oracle 模式中的仿字典（oracle-catalog.sql）上执行。
 */
class OracleTableLayerTest {

	private final DatabaseCommonConfig config = new DatabaseCommonConfig();

	private JdbcTemplate jdbc;

	private Ops ops;

	@BeforeEach
	void setUp() throws Exception {
		jdbc = CatalogTestSupport.catalog(";MODE=Oracle", null, "oracle-catalog.sql");
		ops = new Ops("oracle", jdbc, config);
	}

	/**
	 * 日期默认值按 Oracle 格式（H2 算回原值）；NOT NULL 无默认值报错；主键改到新字段时删、加的都是 PK_表名；删表不删同名视图。
	 */
	@Test
	void tableOperator() throws Exception {
		Column id = column("T_DEMO", "ID", "varchar", 64, "N", null);
		id.setIsPk("Y");
		Column name = column("T_DEMO", "NAME", "varchar", 100, "Y", "a'b");
		name.setComment("名");
		Column amount = column("T_DEMO", "AMOUNT", "number", 10, "N", "0");
		amount.setDecimalLen(2);
		Column created = column("T_DEMO", "CREATED", "date", 0, "Y", "2024-01-02 10:20:30");
		created.setFormat("yyyy-MM-dd HH:mm:ss");
		Column customer = column("T_DEMO", "CUSTOMER_ID", "varchar", 64, "Y", null);
		customer.setIsFk("Y");
		Table table = new DefaultTable();
		table.setName("T_DEMO");
		table.setComment("演示");
		table.setColumnList(asList(id, name, amount, created, customer, column("T_DEMO", "REMARK", "clob", 0, "N", null)));
		ops.table.createTable(table);
		var ddl = ddl(jdbc);
		assertEquals(Timestamp.valueOf("2024-01-02 10:20:30"), jdbc.queryForObject("SELECT " + ddl.get(0).replaceAll(".*DEFAULT \\((TO_DATE\\(.*?\\))\\).*",
				"$1") + " FROM DUAL", Timestamp.class));
		assertEquals(asList("CREATE TABLE T_DEMO ( ID VARCHAR2(64) , NAME VARCHAR2(100) DEFAULT ('a''b') NULL , AMOUNT NUMBER(12,2)"
				+ " DEFAULT (0) NOT NULL , CREATED DATE DEFAULT (TO_DATE('2024-01-02 10:20:30','YYYY-MM-DD HH24:MI:SS')) NULL ,"
				+ " CUSTOMER_ID VARCHAR2(64) NULL , REMARK CLOB NOT NULL , CONSTRAINT PK_T_DEMO PRIMARY KEY (ID))",
				"COMMENT ON TABLE T_DEMO IS '演示'", "COMMENT ON COLUMN T_DEMO.NAME IS '名'",
				"CREATE INDEX idx_T_DEMO_CUSTOMER_ID ON T_DEMO(CUSTOMER_ID)"), ddl);
		table.setColumnList(asList(column("T_DEMO", "CODE", "varchar", 10, "N", null)));
		assertThrows(BaseException.class, () -> ops.table.createTable(table));

		ops.table.updateTableComment("T_ORDER", "订'单");
		ops.table.addColumn("T_ORDER", column("T_ORDER", "REMARK", "clob", 0, "Y", null));
		Column qty = column("T_ORDER", "QTY", "int", 8, "N", "1");
		qty.setIsIndex("Y");
		ops.table.addColumnBatch("T_ORDER", asList(qty, column("T_ORDER", "CODE", "other", 0, "Y", null)));
		ops.table.updateColumn("T_ORDER", "NAME", column("T_ORDER", "TITLE", "varchar", 50, "N", "x"));
		Column code = column("T_ORDER", "CODE", "varchar", 32, "N", null);
		code.setIsPk("Y");
		code.setIsPkChange("Y");
		Column total = column("T_ORDER", "AMOUNT", "number", 10, "Y", null);
		total.setIsIndexChange("Y");
		ops.table.updateColumnBatch("T_ORDER", asList("ID", "AMOUNT"), asList(code, total));
		ops.table.addForeignKey("T_CUSTOMER", "W_ORDER", "ID", "CUSTOMER_ID");
		ops.table.dropForeignKey("W_ORDER", "fk_ORDER");
		ops.table.dropTable("t_none");
		ops.table.dropTable("v_order");
		ops.table.dropTable("t_order");
		assertEquals(asList("COMMENT ON TABLE T_ORDER IS '订''单'", "ALTER TABLE T_ORDER ADD REMARK CLOB NULL",
				"ALTER TABLE T_ORDER ADD QTY NUMBER(8) DEFAULT (1) NOT NULL", "CREATE INDEX idx_T_ORDER_QTY ON T_ORDER(QTY)",
				"ALTER TABLE T_ORDER ADD CODE VARCHAR2(200) NULL", "ALTER TABLE T_ORDER RENAME COLUMN NAME TO TITLE",
				"ALTER TABLE T_ORDER MODIFY(TITLE VARCHAR2(50) DEFAULT ('x') NOT NULL )", "ALTER TABLE T_ORDER DROP CONSTRAINT PK_T_ORDER",
				"ALTER TABLE T_ORDER RENAME COLUMN ID TO CODE", "ALTER TABLE T_ORDER MODIFY(CODE VARCHAR2(32))",
				"ALTER TABLE T_ORDER ADD CONSTRAINT PK_T_ORDER PRIMARY KEY (CODE)", "ALTER TABLE T_ORDER MODIFY(AMOUNT NUMBER(10,0) NULL )",
				"DROP INDEX idx_T_ORDER_AMOUNT", "ALTER TABLE W_ORDER ADD CONSTRAINT fk_ORDER FOREIGN KEY (CUSTOMER_ID) REFERENCES"
				+ " T_CUSTOMER (ID) ON DELETE CASCADE", "ALTER TABLE W_ORDER DROP CONSTRAINT fk_ORDER", "drop table t_order"), ddl(jdbc));
	}

	/**
	 * 分页 SQL（OFFSET/FETCH）与计数 SQL 在 H2 中执行。
	 */
	@Test
	void tableMeta() {
		Table order = ops.meta.getTableByName("t_order");
		assertEquals("T_ORDER|订单", order.getName() + "|" + order.getComment());
		assertEquals(asList("ID|varchar|64|0|0|N|Y|N|Y|null|ID", "CUSTOMER_ID|varchar|64|0|0|Y|N|Y|Y|null|CUSTOMER_ID",
				"AMOUNT|number|0|10|2|N|N|N|Y|0|金额", "CREATED|date|0|0|0|Y|N|N|N|SYSDATE|CREATED"),
				order.getColumnList().stream().map(CatalogTestSupport::describe).collect(Collectors.toList()));
		assertTrue(ops.meta.isTableExist("t_order"));
		assertFalse(ops.meta.isTableExist("v_order") || ops.meta.isEmpty());
		assertEquals(Map.of("T_ORDER", "订单"), ops.meta.getTablesByName("ord"));
		assertEquals(Map.of("T_CUSTOMER", "T_CUSTOMER"), ops.meta.getTablesByName(asList("t_customer", "t_other", "v_order")));
		assertEquals(1, ops.meta.findTablesByName(asList("t_customer")).get(0).getColumnList().size());
		var page = (PageList<Table>) ops.meta.getTableModelByName(true, "t_", new DefaultPage(2, 1));
		assertEquals("2|T_CUSTOMER|1", page.getPageResult().getTotalCount() + "|" + page.get(0).getName() + "|" + page.get(0).getColumnList().size());
		assertFalse(ops.meta.getTableModelByName("CUSTOMER") instanceof PageList);
		assertEquals(asList("ID"), ops.meta.getPKColumns("t_order"));
		assertEquals(Map.of("T_ORDER", asList("ID"), "T_CUSTOMER", asList("ID")), ops.meta.getPKColumns(asList("t_order", "t_customer")));
	}

	/**
	 * 索引每字段一行，按索引名合并；视图体在过滤特殊字符时原样写入；方言的日期表达式在 H2 中算回原值。
	 */
	@Test
	void indexesAndViews() throws Exception {
		Index index = new DefaultIndex();
		index.setTableName("T_ORDER");
		index.setIndexName("IDX_A");
		index.setIndexType("UNIQUE");
		index.setColumnList(asList("CUSTOMER_ID", "AMOUNT"));
		ops.index.createIndex(index);
		ops.index.dropIndex("T_ORDER", "IDX_A");
		ops.index.rebuildIndex("T_ORDER", "IDX_A");
		assertEquals(asList("CREATE UNIQUE INDEX IDX_A ON T_ORDER(CUSTOMER_ID,AMOUNT)", "DROP INDEX IDX_A", "ALTER INDEX IDX_A REBUILD"), ddl(jdbc));
		assertEquals("[IDX_ORDER_CA|[CUSTOMER_ID, AMOUNT]|false|false|DDL IDX_ORDER_CA, PK_T_ORDER|[ID]|true|true|DDL PK_T_ORDER]",
				ops.index.getIndexsByTable("t_order").stream().map(i -> String.join("|", i.getIndexName(), i.getColumnList().toString(),
						i.isUnique() + "", i.isPkIndex() + "", i.getIndexDdl())).collect(Collectors.toList()).toString());
		assertEquals("true|IDX_ORDER_CA", ops.index.getIndex("t_order", "pk_t_order").isPkIndex() + "|"
				+ ops.index.getIndexByFuzzyMatch("order_c").get(0).getIndexName());

		config.setSpecialEnable(true);
		ops.view.createOrRep("v_order;", "SELECT * FROM T_ORDER WHERE NAME = 'a'");
		assertEquals(asList("CREATE OR REPLACE VIEW V_ORDER as (SELECT * FROM T_ORDER WHERE NAME = 'a')"), ddl(jdbc));
		var page = (PageList<String>) ops.view.getViews(null, new DefaultPage(1, 10));
		assertEquals("[V_ORDER]|1|[V_ORDER]", page + "|" + page.getPageResult().getTotalCount() + "|" + ops.view.getViews("v_"));
		Column qty = ops.view.getViewsByName("v_ord", null).get(0).getColumnList().get(0);
		assertEquals("QTY|int|10|number", qty.getName() + "|" + qty.getColumnType() + "|" + qty.getIntLen() + "|" + ops.view.getType("NUMBER"));
		String format = "yyyy-MM-dd HH:mm:ss";
		assertEquals("2024-01-02 10:20:30", jdbc.queryForObject("SELECT " + IbpsOgnl.dateFieldFormat(
				IbpsOgnl.dateValueFormat("'2024-01-02 10:20:30'", "oracle", format), "oracle", format) + " FROM DUAL", String.class));
	}
}
