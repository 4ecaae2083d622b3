package com.lc.ibps.base.db.table.impl.sqlserver;

import static com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTestSupport.executed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class SQLServerTableOperatorTest {

	private static final String DROP_DEFAULT = "DECLARE @s SYSNAME SET @s=SCHEMA_NAME() DECLARE @df SYSNAME SELECT @df=name"
			+ " FROM sys.default_constraints WHERE parent_object_id=OBJECT_ID(QUOTENAME(@s)+N'.t_order')"
			+ " AND parent_column_id=COLUMNPROPERTY(OBJECT_ID(QUOTENAME(@s)+N'.t_order'),N'%s','ColumnId')"
			+ " IF @df IS NOT NULL EXEC('ALTER TABLE '+@s+'.t_order DROP CONSTRAINT '+@df)";

	private final Map<String, Object> results = new HashMap<>();

	private JdbcTemplate jdbc;

	private SQLServerTableOperator operator;

	@BeforeEach
	void setUp() {
		results.put("COUNT(1) FROM sys.tables", 1);
		jdbc = SQLServerTestSupport.jdbc(results);
		SQLServerTestSupport.meta(jdbc);
		operator = SQLServerTestSupport.wire(new SQLServerTableOperator(), jdbc);
		operator.setIndexOperator(SQLServerTestSupport.wire(new SQLServerIndexOperator(), jdbc));
	}

	private static Column column(String name, String type, int len, String isNull, String defaultValue, String comment) {
		Column column = new DefaultColumn();
		column.setTableName("t_order");
		column.setName(name);
		column.setColumnType(type);
		column.setCharLen(len);
		column.setIntLen(len);
		column.setDecimalLen(2);
		column.setIsNull(isNull);
		column.setDefaultValue(defaultValue);
		column.setComment(comment);
		return column;
	}

	private static String comment(String column, String text) {
		String target = "'SCHEMA',@s,'TABLE',N't_order'," + (column == null ? "NULL,NULL" : "'COLUMN',N'" + column + "'");
		String args = "'MS_Description',N'" + text + "'," + target;
		return "DECLARE @s SYSNAME SET @s=SCHEMA_NAME() IF EXISTS(SELECT 1 FROM fn_listextendedproperty('MS_Description'," + target
				+ ")) EXEC sp_updateextendedproperty " + args + " ELSE EXEC sp_addextendedproperty " + args;
	}

	/**
	 * 主键约束 PK_表名，默认值与可空随字段，注释为扩展属性，索引字段在建表后建索引。
	 */
	@Test
	void createTable() throws Exception {
		Table table = new DefaultTable();
		table.setName("t_order");
		table.setComment("订单");
		Column id = column("id_", "varchar", 64, "N", null, "主键");
		id.setIsPk("Y");
		Column name = column("name_", "varchar", 50, "N", "a'b", null);
		name.setIsIndex("Y");
		table.setColumnList(Arrays.asList(id, name, column("amount_", "number", 10, "Y", "0", "金额")));
		operator.createTable(table);
		assertEquals(Arrays.asList("CREATE TABLE t_order ( id_ NVARCHAR(64) , name_ NVARCHAR(50) DEFAULT N'a''b' NOT NULL ,"
				+ " amount_ DECIMAL(12,2) DEFAULT 0 NULL , CONSTRAINT PK_t_order PRIMARY KEY (id_) )", comment(null, "订单"),
				comment("id_", "主键"), comment("amount_", "金额"), "CREATE INDEX idx_t_order_name_ ON t_order(name_)"), executed(jdbc));
	}

	@Test
	void addColumns() throws Exception {
		Column remark = column("remark_", "varchar", 200, "Y", null, "备注");
		remark.setIsIndex("Y");
		Column created = column("created_", "date", 0, "N", "2024-01-01 00:00:00", null);
		operator.addColumnBatch("t_order", Arrays.asList(remark, created));
		assertEquals(Arrays.asList("ALTER TABLE t_order ADD remark_ NVARCHAR(200) NULL", comment("remark_", "备注"),
				"CREATE INDEX idx_t_order_remark_ ON t_order(remark_)",
				"ALTER TABLE t_order ADD created_ DATETIME DEFAULT '2024-01-01 00:00:00' NOT NULL"), executed(jdbc));
		operator.addColumn("t_order", column("code_", "varchar", 20, "Y", null, null));
		assertEquals(Collections.singletonList("ALTER TABLE t_order ADD code_ NVARCHAR(20) NULL"), executed(jdbc));
	}

	/**
	 * 约束与索引先删后建；改名用 sp_rename，改类型须写可空性，默认值为新的默认约束。
	 */
	@Test
	void updateColumns() throws Exception {
		Column name = column("name_", "varchar", 100, "N", "x", "名称");
		name.setIsPk("Y");
		name.setIsPkChange("Y");
		name.setIsIndexChange("Y");
		Column amount = column("amount_", "number", 10, "Y", null, null);
		amount.setIsIndexChange("Y");
		amount.setIsIndex("Y");
		operator.updateColumnBatch("t_order", Arrays.asList("nm", "amount_"), Arrays.asList(name, amount));
		List<String> expected = Arrays.asList("ALTER TABLE t_order DROP CONSTRAINT PK_t_order", "DROP INDEX idx_t_order_name_ ON t_order",
				String.format(DROP_DEFAULT, "nm"), "EXEC sp_rename N't_order.nm',N'name_','COLUMN'",
				"ALTER TABLE t_order ALTER COLUMN name_ NVARCHAR(100) NOT NULL", "ALTER TABLE t_order ADD DEFAULT N'x' FOR name_",
				comment("name_", "名称"), "ALTER TABLE t_order ADD CONSTRAINT PK_t_order PRIMARY KEY (name_)",
				String.format(DROP_DEFAULT, "amount_"), "ALTER TABLE t_order ALTER COLUMN amount_ DECIMAL(12,2) NULL",
				"CREATE INDEX idx_t_order_amount_ ON t_order(amount_)");
		assertEquals(expected, executed(jdbc));
		operator.updateColumn("t_order", "amount_", column("amount_", "int", 19, "N", "1", null));
		assertEquals(Arrays.asList(String.format(DROP_DEFAULT, "amount_"), "ALTER TABLE t_order ALTER COLUMN amount_ BIGINT NOT NULL",
				"ALTER TABLE t_order ADD DEFAULT 1 FOR amount_"), executed(jdbc));
	}

	@Test
	void commentKeysAndDrop() throws Exception {
		operator.updateTableComment("t_order", "O'rder");
		operator.addForeignKey("t_order", "w_order_item", "id_", "order_id_");
		operator.dropForeignKey("w_order_item", "fk_order_item");
		operator.dropTable("t_order");
		assertEquals(Arrays.asList(comment(null, "O''rder"),
				"ALTER TABLE w_order_item ADD CONSTRAINT fk_order_item FOREIGN KEY (order_id_) REFERENCES t_order (id_) ON DELETE CASCADE",
				"ALTER TABLE w_order_item DROP CONSTRAINT fk_order_item", "DROP TABLE t_order"), executed(jdbc));
		results.put("COUNT(1) FROM sys.tables", 0);
		operator.dropTable("t_order");
		assertEquals(Collections.emptyList(), executed(jdbc));
	}
}
