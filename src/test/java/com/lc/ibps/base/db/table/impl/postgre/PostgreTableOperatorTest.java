package com.lc.ibps.base.db.table.impl.postgre;

import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.JDBC;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.META;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.P;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.TABLE;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.column;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

class PostgreTableOperatorTest {

	private final String parent = P + "op_parent";

	private final String child = P + "op_child";

	@BeforeEach
	void setUp() {
		PgFixture.reset();
	}

	@AfterEach
	void tearDown() {
		PgFixture.dropAll();
	}

	private void create(String name, String comment, Column... columns) throws Exception {
		Table table = new DefaultTable();
		table.setName(name);
		table.setComment(comment);
		for (Column column : columns) {
			column.setTableName(name);
		}
		table.setColumnList(List.of(columns));
		TABLE.createTable(table);
	}

	private static Column flag(Column column, String pk, String fk, String index) {
		column.setIsPk(pk);
		column.setIsFk(fk);
		column.setIsIndex(index);
		return column;
	}

	@Test
	void createsAltersAndDropsTables() throws Exception {
		Column date = column(null, "d", "date", 0, "2024-01-02 03:04:05", "Y", "date");
		date.setFormat("yyyy-MM-dd HH:mm:ss");
		create(parent, "parent", flag(column(null, "id", "varchar", 64, null, "N", "key"), "Y", "N", "N"));
		create(child, "child's", flag(column(null, "id", "varchar", 64, null, "N", null), "Y", "N", "N"),
				flag(column(null, "pid", "varchar", 64, null, "Y", "parent id"), "N", "Y", "N"),
				flag(column(null, "name", "varchar", 50, "a'b", "N", "name"), "N", "N", "Y"),
				column(null, "amt", "number", 10, "3.5", "Y", null), column(null, "n", "int", 10, "7", "Y", null), date,
				column(null, "c", "clob", 0, null, "Y", null));
		assertEquals(List.of("id varchar 64/0/0 N Y N Y id", "pid varchar 64/0/0 Y N N Y parent id", "name varchar 50/0/0 N N N Y name",
				"amt number 0/10/2 Y N N N amt", "n number 0/10/0 Y N N N n", "d date 0/0/0 Y N N N date", "c clob 0/0/0 Y N N N c"),
				describe(META.getTableByName(child).getColumnList()));
		assertEquals("child's", META.getTableByName(child).getComment());
		JDBC.update("insert into " + child + " (id) values ('1')");
		assertEquals(Map.of("name", "a'b", "amt", new BigDecimal("3.50"), "n", new BigDecimal("7"), "d", Timestamp.valueOf("2024-01-02 03:04:05")),
				JDBC.queryForMap("select name, amt, n, d from " + child));

		TABLE.updateTableComment(child, "renamed");
		assertEquals("renamed", META.getTableByName(child).getComment());
		TABLE.addForeignKey(parent, child, "id", "pid");
		JDBC.update("insert into " + parent + " (id) values ('1')");
		JDBC.update("update " + child + " set pid = '1'");
		JDBC.update("delete from " + parent);
		assertEquals(0, JDBC.queryForObject("select count(*) from " + child, Integer.class));
		TABLE.dropForeignKey(child, "fk_" + child);

		TABLE.addColumn(child, flag(column(child, "a1", "varchar", 20, "x", "N", "a1"), "N", "N", "Y"));
		TABLE.addColumnBatch(child, List.of(column(child, "a2", "number", 8, null, "Y", null), column(child, "a3", "varchar", 8, null, "Y", null)));
		assertEquals(List.of("a1 varchar 20/0/0 N N N Y a1", "a2 number 0/8/2 Y N N N a2", "a3 varchar 8/0/0 Y N N N a3"),
				describe(META.getTableByName(child).getColumnList().subList(7, 10)));

		// 去掉索引；改名与类型、默认值、可空性（无默认值的 NOT NULL）
		Column a1 = column(child, "a1", "varchar", 20, "x", "N", "a1");
		a1.setIsIndexChange("Y");
		TABLE.updateColumn(child, "a1", a1);
		TABLE.updateColumn(child, "a1", column(child, "b1", "varchar", 30, null, "N", "b1"));
		Column a2 = column(child, "a2", "varchar", 10, "z", "Y", null);
		Column a3 = column(child, "a3", "varchar", 10, null, "N", null);
		JDBC.update("update " + child + " set a3 = 'q'");
		TABLE.updateColumnBatch(child, List.of("a2", "a3"), List.of(a2, a3));
		assertEquals(List.of("b1 varchar 30/0/0 N N N N b1", "a2 varchar 10/0/0 Y N N N a2", "a3 varchar 10/0/0 N N N N a3"),
				describe(META.getTableByName(child).getColumnList().subList(7, 10)));
		assertEquals("'z'::character varying", JDBC.queryForObject(
				"select column_default from information_schema.columns where table_name = ? and column_name = 'a2'", String.class, child));

		// 主键改到 b1
		Column pk = flag(column(child, "b1", "varchar", 30, null, "N", null), "Y", "N", "N");
		pk.setIsPkChange("Y");
		TABLE.updateColumn(child, "b1", pk);
		assertEquals(List.of("b1"), META.getPKColumns(child));

		// 非主键、非外键、不可为空且无默认值：拒绝
		assertThrows(BaseException.class, () -> TABLE.addColumn(child, column(child, "bad", "varchar", 10, null, "N", null)));

		TABLE.dropTable(child);
		TABLE.dropTable(child);
		assertFalse(META.isTableExist(child));
	}
}
