package com.lc.ibps.base.db.table.impl.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DB2TableOperatorTest {

	private static final String REORG = "CALL SYSPROC.ADMIN_CMD('REORG TABLE T_DEMO')";

	private DB2TestSupport db;

	private DB2TableOperator operator;

	@BeforeEach
	void setUp() {
		db = new DB2TestSupport();
		operator = db.wire(new DB2TableOperator());
		operator.setIndexOperator(db.wire(new DB2IndexOperator()));
	}

	private static Column column(String name, String type, int length, String isNull, String defaultValue) {
		Column column = new DefaultColumn();
		column.setTableName("T_DEMO");
		column.setName(name);
		column.setColumnType(type);
		column.setCharLen(length);
		column.setIntLen(length);
		column.setIsNull(isNull);
		column.setDefaultValue(defaultValue);
		return column;
	}

	/**
	 * 建表：主键字段 NOT NULL 与约束 PK_表名，可空字段不写 NULL，默认值，注释在建表之后，索引字段建索引。
	 */
	@Test
	void createTable() throws Exception {
		Column id = column("ID", "varchar", 64, "N", null);
		id.setIsPk("Y");
		Column name = column("NAME", "varchar", 100, "Y", "a'b");
		name.setComment("名称");
		Column amount = column("AMOUNT", "number", 10, "N", "0");
		amount.setDecimalLen(2);
		Column created = column("CREATED", "date", 0, "Y", "2024-01-01 00:00:00");
		Column customer = column("CUSTOMER_ID", "varchar", 64, "Y", null);
		customer.setIsIndex("Y");
		Table table = new DefaultTable();
		table.setName("T_DEMO");
		table.setComment("演示");
		table.setColumnList(Arrays.asList(id, name, amount, created, customer));
		operator.createTable(table);
		assertEquals(Arrays.asList("CREATE TABLE T_DEMO (ID VARCHAR(64) NOT NULL ,NAME VARCHAR(100) DEFAULT 'a''b' ,"
				+ "AMOUNT DECIMAL(12,2) DEFAULT 0 NOT NULL ,CREATED TIMESTAMP DEFAULT '2024-01-01 00:00:00',"
				+ "CUSTOMER_ID VARCHAR(64),CONSTRAINT PK_T_DEMO PRIMARY KEY (ID))",
				"COMMENT ON TABLE T_DEMO IS '演示'", "COMMENT ON COLUMN T_DEMO.NAME IS '名称'",
				"CREATE INDEX idx_T_DEMO_CUSTOMER_ID ON T_DEMO(CUSTOMER_ID)"), db.take());
	}

	@Test
	void addColumns() throws Exception {
		Column remark = column("REMARK", "clob", 0, "Y", null);
		remark.setComment("备注");
		remark.setIsIndex("Y");
		operator.addColumn("T_DEMO", remark);
		operator.addColumnBatch("T_DEMO", Arrays.asList(column("QTY", "int", 8, "N", "1"), column("CODE", "other", 0, "Y", null)));
		assertEquals(Arrays.asList("ALTER TABLE T_DEMO ADD COLUMN REMARK CLOB", "CREATE INDEX idx_T_DEMO_REMARK ON T_DEMO(REMARK)",
				"COMMENT ON COLUMN T_DEMO.REMARK IS '备注'", "ALTER TABLE T_DEMO ADD COLUMN QTY BIGINT DEFAULT 1 NOT NULL",
				"ALTER TABLE T_DEMO ADD COLUMN CODE VARCHAR(200)"), db.take());
	}

	/**
	 * 改字段：改名、SET DATA TYPE、SET DEFAULT、SET/DROP NOT NULL、注释、索引变更，之后重组表；
	 * 成为主键时先删原主键再加 PK_表名；批量修改逐个字段重组。
	 */
	@Test
	void updateColumns() throws Exception {
		Column title = column("TITLE", "varchar", 200, "N", "x");
		title.setComment("标题");
		title.setIsIndexChange("Y");
		operator.updateColumn("T_DEMO", "NAME", title);
		assertEquals(Arrays.asList("ALTER TABLE T_DEMO RENAME COLUMN NAME TO TITLE",
				"ALTER TABLE T_DEMO ALTER COLUMN TITLE SET DATA TYPE VARCHAR(200)",
				"ALTER TABLE T_DEMO ALTER COLUMN TITLE SET DEFAULT 'x'", "ALTER TABLE T_DEMO ALTER COLUMN TITLE SET NOT NULL",
				"COMMENT ON COLUMN T_DEMO.TITLE IS '标题'", "DROP INDEX idx_T_DEMO_TITLE", REORG), db.take());

		db.rows("SYSCAT.TABCONST", new Object[] { "TABLE_NAME", "COLUMN_NAME" }, new Object[] { "T_DEMO", "ID" });
		Column code = column("CODE", "varchar", 32, "N", null);
		code.setIsPk("Y");
		code.setIsPkChange("Y");
		Column memo = column("MEMO", "clob", 0, "Y", null);
		memo.setUpdateNull(false);
		operator.updateColumnBatch("T_DEMO", Arrays.asList("CODE", "MEMO"), Arrays.asList(code, memo));
		assertEquals(Collections.singletonList("T_DEMO"), db.params.get(0));
		assertEquals(Arrays.asList("SELECT K.TABNAME TABLE_NAME, K.COLNAME COLUMN_NAME FROM SYSCAT.TABCONST T JOIN SYSCAT.KEYCOLUSE K"
				+ " ON K.TABSCHEMA = T.TABSCHEMA AND K.TABNAME = T.TABNAME AND K.CONSTNAME = T.CONSTNAME"
				+ " WHERE T.TYPE = 'P' AND T.TABSCHEMA = CURRENT SCHEMA AND T.TABNAME = ? ORDER BY K.COLSEQ",
				"ALTER TABLE T_DEMO DROP PRIMARY KEY", "ALTER TABLE T_DEMO ALTER COLUMN CODE SET DATA TYPE VARCHAR(32)",
				"ALTER TABLE T_DEMO ALTER COLUMN CODE SET NOT NULL", "ALTER TABLE T_DEMO ADD CONSTRAINT PK_T_DEMO PRIMARY KEY (CODE)", REORG,
				"ALTER TABLE T_DEMO ALTER COLUMN MEMO SET DATA TYPE CLOB", REORG), db.take());
	}

	@Test
	void tableStatements() throws Exception {
		operator.updateTableComment("T_DEMO", "it's");
		operator.addForeignKey("T_MAIN", "W_ORDER", "ID", "MAIN_ID");
		operator.dropForeignKey("W_ORDER", "FK_ORDER");
		operator.dropTable("T_GONE");
		db.rows("SYSCAT.TABLES", new Object[] { "COUNT" }, new Object[] { 1 });
		operator.dropTable("T_DEMO");
		assertEquals(Arrays.asList("COMMENT ON TABLE T_DEMO IS 'it''s'",
				"ALTER TABLE W_ORDER ADD CONSTRAINT FK_ORDER FOREIGN KEY (MAIN_ID) REFERENCES T_MAIN (ID) ON DELETE CASCADE",
				"ALTER TABLE W_ORDER DROP CONSTRAINT FK_ORDER",
				"SELECT COUNT(1) FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME = ?",
				"SELECT COUNT(1) FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME = ?", "DROP TABLE T_DEMO"),
				db.sqls);
		assertEquals(Arrays.asList("T_DEMO"), db.params.get(4));
	}
}
