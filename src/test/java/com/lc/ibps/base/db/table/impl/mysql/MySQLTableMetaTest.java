package com.lc.ibps.base.db.table.impl.mysql;

import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.JDBC;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.META;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Table;

class MySQLTableMetaTest {

	@BeforeAll
	static void setUp() {
		MySQLFixture.reset();
		tearDown();
		JDBC.execute("CREATE TABLE mymeta_a (id BIGINT, k2 VARCHAR(8), PRIMARY KEY (id, k2)) COMMENT='甲'");
		JDBC.execute("CREATE TABLE mymeta_b (id VARCHAR(32) PRIMARY KEY, a_id BIGINT COMMENT '甲', n DECIMAL(12,2) NOT NULL DEFAULT 0,"
				+ " t LONGTEXT, KEY ix_b (n), FOREIGN KEY (a_id) REFERENCES mymeta_a (id))");
		JDBC.execute("CREATE TABLE mymeta_c (x INT)");
	}

	@AfterAll
	static void tearDown() {
		MySQLFixture.drop("mymeta_c", "mymeta_b", "mymeta_a");
	}

	@Test
	void readsTablesAndColumns() {
		assertTrue(META.isTableExist("MYMETA_A"));
		assertFalse(META.isTableExist("mymeta_none"));
		assertFalse(META.isEmpty());

		Table b = META.getTableByName("mymeta_b");
		assertEquals("mymeta_b", b.getComment());
		assertEquals(List.of("id varchar 32/0/0 N Y N Y null id", "a_id int 0/19/0 Y N Y Y null 甲", "n number 0/10/2 N N N Y 0.00 n",
				"t clob 0/0/0 Y N N N null t"), MySQLFixture.describe(b.getColumnList()));
		assertEquals("DECIMAL(12,2)", META.getColumnType(b.getColumnList().get(2)));
		assertEquals("LONGTEXT", META.getColumnType(b.getColumnList().get(3)));

		assertEquals(Map.of("mymeta_a", "甲", "mymeta_b", "mymeta_b", "mymeta_c", "mymeta_c"), META.getTablesByName("mymeta_"));
		assertEquals(Map.of("mymeta_a", "甲"), META.getTablesByName(List.of("MYMETA_A")));
		List<Table> found = META.findTablesByName(List.of("mymeta_a", "mymeta_c"));
		assertEquals(List.of("mymeta_a", "mymeta_c"), found.stream().map(Table::getName).sorted().toList());
		assertEquals(3, found.stream().mapToInt(t -> t.getColumnList().size()).sum());

		assertEquals(List.of("id", "k2"), META.getPKColumns("mymeta_a"));
		assertEquals(Map.of("mymeta_a", List.of("id", "k2"), "mymeta_b", List.of("id")), META.getPKColumns(List.of("mymeta_a", "mymeta_b", "mymeta_c")));
	}

	@Test
	void listsTableModelsByPage() {
		List<Table> all = META.getTableModelByName("mymeta_");
		assertEquals(List.of("mymeta_a", "mymeta_b", "mymeta_c"), all.stream().map(Table::getName).sorted().toList());
		assertTrue(all.stream().allMatch(t -> !t.getColumnList().isEmpty()));

		PageList<Table> page = (PageList<Table>) META.getTableModelByName(false, "mymeta_", new DefaultPage(2, 2));
		assertEquals(1, page.size());
		assertEquals(3, page.getPageResult().getTotalCount());
		assertEquals(2, page.getPageResult().getTotalPages());
		assertEquals(2, page.getPageResult().getPage());
	}
}
