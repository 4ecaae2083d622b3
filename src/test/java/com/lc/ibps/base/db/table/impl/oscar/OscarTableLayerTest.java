/*
 * Runs dbType oscar against H2 over the Oracle-style dictionary script. tableOperator compares the
 * recorded DDL for a create, column changes and drops. The metadata, index and view tests reuse
 * the shared catalog checks, with one extra case for a missing table.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * 神通：H2 中的仿字典（oracle-catalog.sql）上执行。加字段、注释、外键与增删索引即 Oracle 的代码，见 Oracle 的测试。
 */
class OscarTableLayerTest {

	/**
	 * Plain H2 mode is used, with no query rewriter.
	 */
	private final Ops ops = new Ops("oscar", catalog("", null, "oracle-catalog.sql"));

	/** 改字段：主键先删后加 PK_表名，不改可空时不写 NULL；只删存在的表 */
	@Test
	void tableOperator() throws Exception {
		// The type other becomes VARCHAR(200), number 10,2 becomes NUMERIC(12,2), and date becomes
		// TIMESTAMP with a TO_DATE default.
		ops.table.createTable(table("T_DEMO", "演示", col("T_DEMO", "ID|varchar|64|N||P"), col("T_DEMO", "NAME|varchar|100|Y|a'b||名称"),
				col("T_DEMO", "AMOUNT|number|10,2|N|0"), col("T_DEMO", "CREATED|date|0|Y|2024-01-01 00:00:00"), col("T_DEMO", "CUSTOMER_ID|varchar|64|Y||I"),
				col("T_DEMO", "QTY|int|8|N|1"), col("T_DEMO", "CODE|other|0|Y"), col("T_DEMO", "REMARK|clob|0|Y")));
		// The rename and MODIFY are followed by the column comment under the new name TITLE.
		ops.table.updateColumn("T_DEMO", "NAME", col("T_DEMO", "TITLE|varchar|50|N|x||标题"));
		// CUSTOMER_ID with flags UIi gets a MODIFY without NULL and then its index is created
		// again. REMARK with i gets MODIFY … NULL and DROP INDEX idx_T_DEMO_REMARK.
		ops.table.updateColumnBatch("T_DEMO", asList("ID", "CUSTOMER_ID", "REMARK"), asList(col("T_DEMO", "CODE|varchar|32|N||Pp"),
				col("T_DEMO", "CUSTOMER_ID|varchar|64|Y||UIi"), col("T_DEMO", "REMARK|clob|0|Y||i")));
		ops.table.dropTable("t_none");
		ops.table.dropTable("t_order");
		assertEquals("""
				CREATE TABLE T_DEMO ( ID VARCHAR(64) , NAME VARCHAR(100) DEFAULT ('a''b') NULL , AMOUNT NUMERIC(12,2) DEFAULT (0) NOT NULL ,\
				 CREATED TIMESTAMP DEFAULT (TO_DATE('2024-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')) NULL , CUSTOMER_ID VARCHAR(64) NULL ,\
				 QTY NUMERIC(8) DEFAULT (1) NOT NULL , CODE VARCHAR(200) NULL , REMARK CLOB NULL , CONSTRAINT PK_T_DEMO PRIMARY KEY (ID))
				COMMENT ON TABLE T_DEMO IS '演示'
				COMMENT ON COLUMN T_DEMO.NAME IS '名称'
				CREATE INDEX idx_T_DEMO_CUSTOMER_ID ON T_DEMO(CUSTOMER_ID)
				ALTER TABLE T_DEMO RENAME COLUMN NAME TO TITLE
				ALTER TABLE T_DEMO MODIFY(TITLE VARCHAR(50) DEFAULT ('x') NOT NULL )
				COMMENT ON COLUMN T_DEMO.TITLE IS '标题'
				ALTER TABLE T_DEMO DROP CONSTRAINT PK_T_DEMO
				ALTER TABLE T_DEMO RENAME COLUMN ID TO CODE
				ALTER TABLE T_DEMO MODIFY(CODE VARCHAR(32))
				ALTER TABLE T_DEMO ADD CONSTRAINT PK_T_DEMO PRIMARY KEY (CODE)
				ALTER TABLE T_DEMO MODIFY(CUSTOMER_ID VARCHAR(64))
				CREATE INDEX idx_T_DEMO_CUSTOMER_ID ON T_DEMO(CUSTOMER_ID)
				ALTER TABLE T_DEMO MODIFY(REMARK CLOB NULL )
				DROP INDEX idx_T_DEMO_REMARK
				DROP TABLE t_order""", ops.ddl());
	}

	@Test
	void tableMeta() {
		readsCatalogTables(ops.meta);
		// A missing table still yields a model, named in upper case and with no columns.
		assertEquals("T_NONE|T_NONE|0", describe(ops.meta.getTableByName("t_none")));
	}

	@Test
	void indexOperator() throws Exception {
		readsCatalogIndexes(ops.index, null);
	}

	/** 视图体不过滤特殊字符 */
	@Test
	void viewOperator() throws Exception {
		ops.config.setSpecialEnable(true);
		ops.view.createOrRep("v_order;", "SELECT * FROM T_ORDER WHERE NAME = 'a'");
		// Unlike the oracle dialect, the view DDL uses upper-case AS and puts no parentheses
		// around the body.
		assertEquals("CREATE OR REPLACE VIEW V_ORDER AS SELECT * FROM T_ORDER WHERE NAME = 'a'", ops.ddl());
		readsCatalogViews(ops.view);
	}
}
