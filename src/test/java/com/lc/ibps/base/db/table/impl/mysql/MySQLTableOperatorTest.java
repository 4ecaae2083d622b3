package com.lc.ibps.base.db.table.impl.mysql;

import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.META;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.TABLES;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.column;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.describe;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.framework.table.model.Column;

class MySQLTableOperatorTest {

	private static final String P = "myop_parent", T = "myop_order";

	@BeforeEach
	void setUp() throws Exception {
		MySQLFixture.reset();
		MySQLFixture.drop(T, P);
		TABLES.createTable(table(P, null, column(P, "id", "varchar", 64, null, "PN", null)));
		TABLES.createTable(table(T, "订单", column(T, "id", "varchar", 64, null, "PN", null),
				column(T, "name_", "varchar", 50, "a'b", "IN", "名称"), column(T, "amt", "number", 10, "1.5", "", null),
				column(T, "d", "date", 0, "2020-01-02 03:04:05", "", null), column(T, "d2", "date", 0, null, "N", "必填日期"),
				column(T, "cnt", "int", 19, null, "", null), column(T, "memo", "clob", 0, null, "", null),
				column(T, "pid", "varchar", 64, null, "F", "上级")));
	}

	@AfterEach
	void tearDown() {
		MySQLFixture.drop(T, P);
	}

	private List<String> columns() {
		return describe(META.getColumnsByTableName(T));
	}

	@Test
	void createsAndUpdatesTable() throws Exception {
		assertEquals("订单", META.getTableByName(T).getComment());
		assertEquals(List.of("id varchar 64/0/0 N Y N Y null id", "name_ varchar 50/0/0 N N N Y a'b 名称",
				"amt number 0/10/2 Y N N N 1.50 amt", "d date 0/0/0 Y N N N 2020-01-02 03:04:05.000 d",
				"d2 date 0/0/0 N N N N current_timestamp(3) 必填日期", "cnt int 0/19/0 Y N N N null cnt",
				"memo clob 0/0/0 Y N N N null memo", "pid varchar 64/0/0 Y N N Y null 上级"), columns());

		TABLES.updateTableComment(T, "订单表");
		assertEquals("订单表", META.getTableByName(T).getComment());

		TABLES.addColumn(T, column(T, "code", "varchar", 20, "x", "IN", "编码"));
		TABLES.addColumnBatch(T, List.of(column(T, "qty", "number", 8, "0", "N", null), column(T, "due", "date", 0, null, "", "到期")));
		assertEquals(List.of("code varchar 20/0/0 N N N Y x 编码", "qty number 0/8/2 N N N N 0.00 qty", "due date 0/0/0 Y N N N null 到期"),
				columns().subList(8, 11));

		// 改名、改类型、改为非空
		TABLES.updateColumn(T, "amt", column(T, "price", "number", 12, "2", "N", "价格"));
		assertEquals("price number 0/12/2 N N N N 2.00 价格", columns().get(2));

		// 取消 name_ 的索引，给 d 加索引，主键改到 cnt 并改名为 no
		Column name = column(T, "name_", "varchar", 80, null, "", null);
		name.setIsIndexChange("Y");
		Column d = column(T, "d", "date", 0, null, "I", null);
		d.setIsIndexChange("Y");
		Column no = column(T, "no", "int", 19, null, "PN", "编号");
		no.setIsPkChange("Y");
		TABLES.updateColumnBatch(T, List.of("name_", "d", "cnt"), List.of(name, d, no));
		List<String> columns = columns();
		assertEquals(List.of("id varchar 64/0/0 N N N N null id", "name_ varchar 80/0/0 Y N N N null name_"), columns.subList(0, 2));
		assertEquals(List.of("d date 0/0/0 Y N N Y null d", "no int 0/19/0 N Y N Y null 编号"),
				List.of(columns.get(3), columns.get(5)));
		assertEquals(List.of("no"), META.getPKColumns(T));
	}

	@Test
	void foreignKeysAndDrop() throws Exception {
		TABLES.addForeignKey(P, T, "id", "pid");
		assertEquals("pid varchar 64/0/0 Y N Y Y null 上级", columns().get(7));
		TABLES.dropForeignKey(T, "fk_" + T);
		assertEquals("pid varchar 64/0/0 Y N N Y null 上级", columns().get(7));

		TABLES.dropTable(T);
		assertFalse(META.isTableExist(T));
		// 再删一次不报错
		TABLES.dropTable(T);
	}
}
