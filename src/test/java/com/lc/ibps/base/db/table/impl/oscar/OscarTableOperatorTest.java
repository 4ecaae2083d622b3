package com.lc.ibps.base.db.table.impl.oscar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class OscarTableOperatorTest {

	private JdbcTemplate jdbcTemplate;

	private OscarTableOperator operator;

	@BeforeEach
	void setUp() {
		jdbcTemplate = OscarTestSupport.catalog();
		OscarTestSupport.meta(jdbcTemplate);
		DatabaseCommonConfig config = new DatabaseCommonConfig();
		operator = OscarTestSupport.wire(new OscarTableOperator(), jdbcTemplate, config);
		operator.setIndexOperator(OscarTestSupport.wire(new OscarIndexOperator(), jdbcTemplate, config));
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
	 * 建表：主键约束 PK_表名、默认值（日期按方言转换）、表与字段注释在建表之后、索引字段建索引。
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
		created.setFormat("yyyy-MM-dd HH:mm:ss");
		Column customer = column("CUSTOMER_ID", "varchar", 64, "Y", null);
		customer.setIsIndex("Y");
		Table table = new DefaultTable();
		table.setName("T_DEMO");
		table.setComment("演示");
		table.setColumnList(Arrays.asList(id, name, amount, created, customer));
		operator.createTable(table);
		assertEquals(Arrays.asList("CREATE TABLE T_DEMO ( ID VARCHAR(64) , NAME VARCHAR(100) DEFAULT ('a''b') NULL ,"
				+ " AMOUNT NUMERIC(12,2) DEFAULT (0) NOT NULL ,"
				+ " CREATED TIMESTAMP DEFAULT (TO_DATE('2024-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')) NULL ,"
				+ " CUSTOMER_ID VARCHAR(64) NULL , CONSTRAINT PK_T_DEMO PRIMARY KEY (ID))",
				"COMMENT ON TABLE T_DEMO IS '演示'", "COMMENT ON COLUMN T_DEMO.NAME IS '名称'",
				"CREATE INDEX idx_T_DEMO_CUSTOMER_ID ON T_DEMO(CUSTOMER_ID)"), OscarTestSupport.ddl(jdbcTemplate));
	}

	@Test
	void addColumns() throws Exception {
		Column remark = column("REMARK", "clob", 0, "Y", null);
		remark.setComment("备注");
		operator.addColumn("T_DEMO", remark);
		operator.addColumnBatch("T_DEMO", Arrays.asList(column("QTY", "int", 8, "N", "1"), column("CODE", "other", 0, "Y", null)));
		assertEquals(Arrays.asList("ALTER TABLE T_DEMO ADD REMARK CLOB NULL", "COMMENT ON COLUMN T_DEMO.REMARK IS '备注'",
				"ALTER TABLE T_DEMO ADD QTY NUMERIC(8) DEFAULT (1) NOT NULL", "ALTER TABLE T_DEMO ADD CODE VARCHAR(200) NULL"),
				OscarTestSupport.ddl(jdbcTemplate));
	}

	/**
	 * 改名、类型与可空；设为主键时先删后加 PK_表名（与建表同名）；不改可空时不写 NULL；建或删索引。
	 */
	@Test
	void updateColumns() throws Exception {
		Column title = column("TITLE", "varchar", 50, "N", "x");
		title.setComment("标题");
		operator.updateColumn("T_DEMO", "NAME", title);
		assertEquals(Arrays.asList("ALTER TABLE T_DEMO RENAME COLUMN NAME TO TITLE",
				"ALTER TABLE T_DEMO MODIFY(TITLE VARCHAR(50) DEFAULT ('x') NOT NULL )", "COMMENT ON COLUMN T_DEMO.TITLE IS '标题'"),
				OscarTestSupport.ddl(jdbcTemplate));

		Column code = column("CODE", "varchar", 32, "N", null);
		code.setIsPk("Y");
		code.setIsPkChange("Y");
		Column customer = column("CUSTOMER_ID", "varchar", 64, "Y", null);
		customer.setUpdateNull(false);
		customer.setIsIndexChange("Y");
		customer.setIsIndex("Y");
		Column remark = column("REMARK", "clob", 0, "Y", null);
		remark.setIsIndexChange("Y");
		operator.updateColumnBatch("T_DEMO", Arrays.asList("ID", "CUSTOMER_ID", "REMARK"), Arrays.asList(code, customer, remark));
		assertEquals(Arrays.asList("ALTER TABLE T_DEMO DROP CONSTRAINT PK_T_DEMO", "ALTER TABLE T_DEMO RENAME COLUMN ID TO CODE",
				"ALTER TABLE T_DEMO MODIFY(CODE VARCHAR(32))", "ALTER TABLE T_DEMO ADD CONSTRAINT PK_T_DEMO PRIMARY KEY (CODE)",
				"ALTER TABLE T_DEMO MODIFY(CUSTOMER_ID VARCHAR(64))", "CREATE INDEX idx_T_DEMO_CUSTOMER_ID ON T_DEMO(CUSTOMER_ID)",
				"ALTER TABLE T_DEMO MODIFY(REMARK CLOB NULL )", "DROP INDEX idx_T_DEMO_REMARK"), OscarTestSupport.ddl(jdbcTemplate));
	}

	/**
	 * 表注释、外键，删表只删存在的表。
	 */
	@Test
	void commentForeignKeysAndDrop() throws Exception {
		operator.updateTableComment("T_ORDER", "订'单");
		operator.addForeignKey("T_CUSTOMER", "W_ORDER", "ID", "CUSTOMER_ID");
		operator.dropForeignKey("W_ORDER", "fk_ORDER");
		operator.dropTable("t_none");
		operator.dropTable("t_order");
		assertEquals(Arrays.asList("COMMENT ON TABLE T_ORDER IS '订''单'",
				"ALTER TABLE W_ORDER ADD CONSTRAINT fk_ORDER FOREIGN KEY (CUSTOMER_ID) REFERENCES T_CUSTOMER (ID) ON DELETE CASCADE",
				"ALTER TABLE W_ORDER DROP CONSTRAINT fk_ORDER", "DROP TABLE t_order"), OscarTestSupport.ddl(jdbcTemplate));
	}
}
