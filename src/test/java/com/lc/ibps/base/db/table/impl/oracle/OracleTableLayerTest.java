/*
 * Runs dbType oracle against H2 in Oracle mode over the fake dictionary script, mostly comparing
 * the DDL text each operator records. tableOperator covers create, comment, add, rename and
 * modify, key changes, foreign keys and drops in one sequence. A create that must be rejected is
 * included and adds nothing to the output. The metadata, index and view reads reuse the shared
 * catalog checks.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.table.model.*;

import org.junit.jupiter.api.Test;

/**
 * Oracle：H2 Oracle 模式中的仿字典（oracle-catalog.sql）上执行。
 */
class OracleTableLayerTest {

	/**
	 * Oracle mode needs no query rewriter, only the dictionary script.
	 */
	private final Ops ops = new Ops("oracle", catalog(";MODE=Oracle", null, "oracle-catalog.sql"));

	/** 日期默认值按方言；NOT NULL 无默认值报错；主键变更删、加的都是 PK_表名；外键字段取消索引时不删索引；删表查 user_tables */
	@Test
	void tableOperator() throws Exception {
		// NAME's default a'b becomes ('a''b') and number 10,2 becomes NUMBER(12,2). CUSTOMER_ID's
		// F flag produces idx_T_DEMO_CUSTOMER_ID.
		Table table = table("T_DEMO", "演示", col("T_DEMO", "ID|varchar|64|N||P"), col("T_DEMO", "NAME|varchar|100|Y|a'b||名"),
				col("T_DEMO", "AMOUNT|number|10,2|N|0"), col("T_DEMO", "CREATED|date|0|Y|2024-01-02 10:20:30"), col("T_DEMO", "CUSTOMER_ID|varchar|64|Y||F"),
				col("T_DEMO", "REMARK|clob|0|N"));
		ops.table.createTable(table);
		// The table is reused with a single NOT NULL column that has no default. That create
		// throws BaseException and records nothing.
		table.setColumnList(asList(col("T_DEMO", "CODE|varchar|10|N")));
		assertThrows(BaseException.class, () -> ops.table.createTable(table));
		ops.table.updateTableComment("T_ORDER", "订'单");
		ops.table.addColumn("T_ORDER", col("T_ORDER", "REMARK|clob|0|Y"));
		ops.table.addColumnBatch("T_ORDER", asList(col("T_ORDER", "QTY|int|8|N|1|I"), col("T_ORDER", "CODE|other|0|Y")));
		ops.table.updateColumn("T_ORDER", "NAME", col("T_ORDER", "TITLE|varchar|50|N|x"));
		// The ID→CODE key change drops PK_T_ORDER, renames, modifies and re-adds the key. AMOUNT
		// 10 becomes NUMBER(10,0), and its i flag adds DROP INDEX idx_T_ORDER_AMOUNT after all the
		// MODIFYs. CUSTOMER_ID with Fi drops no index.
		ops.table.updateColumnBatch("T_ORDER", asList("ID", "AMOUNT", "CUSTOMER_ID"), asList(col("T_ORDER", "CODE|varchar|32|N||Pp"), col("T_ORDER", "AMOUNT|number|10|Y||i"),
				col("T_ORDER", "CUSTOMER_ID|varchar|64|Y||Fi")));
		// The arguments are the referenced table, the child table, the referenced column and the
		// child column. This gives fk_ORDER on W_ORDER(CUSTOMER_ID) with ON DELETE CASCADE.
		ops.table.addForeignKey("T_CUSTOMER", "W_ORDER", "ID", "CUSTOMER_ID");
		ops.table.dropForeignKey("W_ORDER", "fk_ORDER");
		// Neither t_none nor the view v_order is a table in the dictionary, so only t_order is
		// dropped.
		ops.table.dropTable("t_none");
		ops.table.dropTable("v_order");
		ops.table.dropTable("t_order");
		assertEquals("""
				CREATE TABLE T_DEMO ( ID VARCHAR2(64) , NAME VARCHAR2(100) DEFAULT ('a''b') NULL , AMOUNT NUMBER(12,2) DEFAULT (0) NOT NULL ,\
				 CREATED DATE DEFAULT (TO_DATE('2024-01-02 10:20:30','YYYY-MM-DD HH24:MI:SS')) NULL , CUSTOMER_ID VARCHAR2(64) NULL ,\
				 REMARK CLOB NOT NULL , CONSTRAINT PK_T_DEMO PRIMARY KEY (ID))
				COMMENT ON TABLE T_DEMO IS '演示'
				COMMENT ON COLUMN T_DEMO.NAME IS '名'
				CREATE INDEX idx_T_DEMO_CUSTOMER_ID ON T_DEMO(CUSTOMER_ID)
				COMMENT ON TABLE T_ORDER IS '订''单'
				ALTER TABLE T_ORDER ADD REMARK CLOB NULL
				ALTER TABLE T_ORDER ADD QTY NUMBER(8) DEFAULT (1) NOT NULL
				CREATE INDEX idx_T_ORDER_QTY ON T_ORDER(QTY)
				ALTER TABLE T_ORDER ADD CODE VARCHAR2(200) NULL
				ALTER TABLE T_ORDER RENAME COLUMN NAME TO TITLE
				ALTER TABLE T_ORDER MODIFY(TITLE VARCHAR2(50) DEFAULT ('x') NOT NULL )
				ALTER TABLE T_ORDER DROP CONSTRAINT PK_T_ORDER
				ALTER TABLE T_ORDER RENAME COLUMN ID TO CODE
				ALTER TABLE T_ORDER MODIFY(CODE VARCHAR2(32))
				ALTER TABLE T_ORDER ADD CONSTRAINT PK_T_ORDER PRIMARY KEY (CODE)
				ALTER TABLE T_ORDER MODIFY(AMOUNT NUMBER(10,0) NULL )
				ALTER TABLE T_ORDER MODIFY(CUSTOMER_ID VARCHAR2(64) NULL )
				DROP INDEX idx_T_ORDER_AMOUNT
				ALTER TABLE W_ORDER ADD CONSTRAINT fk_ORDER FOREIGN KEY (CUSTOMER_ID) REFERENCES T_CUSTOMER (ID) ON DELETE CASCADE
				ALTER TABLE W_ORDER DROP CONSTRAINT fk_ORDER
				drop table t_order""", ops.ddl());
	}

	@Test
	void tableMeta() {
		readsCatalogTables(ops.meta);
	}

	@Test
	void indexOperator() throws Exception {
		Index index = index("T_ORDER", "IDX_A", "UNIQUE", "CUSTOMER_ID", "AMOUNT");
		ops.index.createIndex(index);
		ops.index.dropIndex("T_ORDER", "IDX_A");
		ops.index.rebuildIndex("T_ORDER", "IDX_A");
		// createIndex and dropIndex record the names in the case given.
		assertEquals("CREATE UNIQUE INDEX IDX_A ON T_ORDER(CUSTOMER_ID,AMOUNT)\nDROP INDEX IDX_A\nALTER INDEX IDX_A REBUILD", ops.ddl());
		assertEquals("CREATE UNIQUE INDEX IDX_A ON T_ORDER(CUSTOMER_ID,AMOUNT)", index.getIndexDdl());
		// The prefix passed to the shared index checks has no schema part, unlike "DDL APP." in
		// the dm test.
		readsCatalogIndexes(ops.index, "DDL ");
	}

	/** 名称条件中的引号是参数的一部分；视图体不过滤特殊字符 */
	@Test
	void viewOperator() throws Exception {
		// The quote is a bound value, so all three lookups find nothing.
		assertEquals("[]|[]|[]", ops.view.getViews("v'") + "|" + ops.view.getViews("v'", new DefaultPage(1, 10)) + "|" + ops.view.getViewsByName("v'", null));
		ops.config.setSpecialEnable(true);
		// The trailing semicolon is removed from the view name, the name is upper-cased, and the
		// body is wrapped in parentheses after "as".
		ops.view.createOrRep("v_order;", "SELECT * FROM T_ORDER WHERE NAME = 'a'");
		assertEquals("CREATE OR REPLACE VIEW V_ORDER as (SELECT * FROM T_ORDER WHERE NAME = 'a')", ops.ddl());
		readsCatalogViews(ops.view);
	}
}
