package com.lc.ibps.base.db.table.impl.h2;

import static com.lc.ibps.base.db.table.impl.h2.H2Fixture.META;
import static com.lc.ibps.base.db.table.impl.h2.H2Fixture.column;
import static com.lc.ibps.base.db.table.impl.h2.H2Fixture.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

class H2TableOperatorTest {

	private final H2TableOperator operator = H2Fixture.tableOperator();

	@BeforeEach
	void setUp() throws Exception {
		H2Fixture.reset();
		Column id = column("t_order", "id", "varchar", 64, null, "N", null);
		id.setIsPk("Y");
		Column name = column("t_order", "name_", "varchar", 50, "a'b", "N", "名称");
		name.setIsIndex("Y");
		Table table = new DefaultTable();
		table.setName("t_order");
		table.setComment("订单");
		table.setColumnList(new ArrayList<>(List.of(id, name, column("t_order", "amt", "number", 10, "1.5", "Y", null),
				column("t_order", "d", "date", 0, "2020-01-02 03:04:05", "Y", null), column("t_order", "cnt", "int", 19, null, "Y", null),
				column("t_order", "memo", "clob", 0, null, "Y", null))));
		operator.createTable(table);
	}

	private List<String> columns() {
		return describe(META.getColumnsByTableName("t_order"));
	}

	@Test
	void createsTableAndComments() throws Exception {
		assertEquals("订单", META.getTableByName("t_order").getComment());
		assertEquals(List.of("ID varchar 64/0/0 N Y N Y null ID",
				"NAME_ varchar 50/0/0 N N N Y a'b 名称",
				"AMT number 0/10/2 Y N N N 1.5 AMT",
				"D date 0/0/0 Y N N N 2020-01-02 03:04:05 D",
				"CNT int 0/19/0 Y N N N null CNT",
				"MEMO clob 0/0/0 Y N N N null MEMO"), columns());

		operator.updateTableComment("t_order", "订单'表");
		assertEquals("订单'表", META.getTableByName("t_order").getComment());
	}

	@Test
	void addsColumns() throws Exception {
		Column code = column("t_order", "code", "varchar", 20, "x", "N", "编码");
		code.setIsIndex("Y");
		operator.addColumn("t_order", code);
		operator.addColumnBatch("t_order", List.of(column("t_order", "qty", "number", 8, "0", "N", null),
				column("t_order", "due", "date", 0, null, "Y", "到期")));
		assertEquals(List.of("CODE varchar 20/0/0 N N N Y x 编码", "QTY number 0/8/2 N N N N 0 QTY", "DUE date 0/0/0 Y N N N null 到期"),
				columns().subList(6, 9));
	}

	@Test
	void updatesColumns() throws Exception {
		operator.updateColumn("t_order", "amt", column("t_order", "price", "number", 12, "2", "N", "价格"));
		assertEquals("PRICE number 0/12/2 N N N N 2 价格", columns().get(2));

		// 取消 NAME_ 的索引，主键改到 CNT
		Column name = column("t_order", "name_", "varchar", 80, null, "Y", null);
		name.setIsIndexChange("Y");
		Column cnt = column("t_order", "cnt", "int", 19, null, "N", null);
		cnt.setIsPk("Y");
		cnt.setIsPkChange("Y");
		operator.updateColumnBatch("t_order", List.of("name_", "cnt"), List.of(name, cnt));
		assertEquals(List.of("ID varchar 64/0/0 N N N N null ID", "NAME_ varchar 80/0/0 Y N N N null NAME_"), columns().subList(0, 2));
		assertEquals("CNT int 0/19/0 N Y N Y null CNT", columns().get(4));
		assertEquals(List.of("CNT"), META.getPKColumns("t_order"));
	}

	@Test
	void addsAndDropsForeignKeyAndTable() throws Exception {
		Column id = column("w_item", "id", "varchar", 64, null, "N", null);
		id.setIsPk("Y");
		Table item = new DefaultTable();
		item.setName("w_item");
		item.setColumnList(List.of(id, column("w_item", "order_id", "varchar", 64, null, "Y", null)));
		operator.createTable(item);

		operator.addForeignKey("t_order", "w_item", "id", "order_id");
		assertEquals("ORDER_ID varchar 64/0/0 Y N Y Y null ORDER_ID", describe(META.getColumnsByTableName("w_item").get(1)));
		operator.dropForeignKey("w_item", "fk_item");
		assertEquals("N", META.getColumnsByTableName("w_item").get(1).getIsFk());

		operator.dropTable("w_item");
		assertFalse(META.isTableExist("w_item"));
		operator.dropTable("w_item");
	}
}
