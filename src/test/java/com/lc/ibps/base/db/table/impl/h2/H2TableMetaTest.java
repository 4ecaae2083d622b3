package com.lc.ibps.base.db.table.impl.h2;

import static com.lc.ibps.base.db.table.impl.h2.H2Fixture.JDBC;
import static com.lc.ibps.base.db.table.impl.h2.H2Fixture.META;
import static com.lc.ibps.base.db.table.impl.h2.H2Fixture.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Table;

class H2TableMetaTest {

	@BeforeEach
	void setUp() {
		H2Fixture.reset();
		assertTrue(META.isEmpty());
		JDBC.batchUpdate("CREATE TABLE T_PARENT (ID VARCHAR(64) NOT NULL, CODE VARCHAR(20) NOT NULL, CONSTRAINT PK_T_PARENT PRIMARY KEY (ID, CODE))",
				"COMMENT ON TABLE T_PARENT IS 'parent'",
				"CREATE TABLE T_CHILD (ID BIGINT PRIMARY KEY, P_ID VARCHAR(64), P_CODE VARCHAR(20), NAME_ VARCHAR(50) DEFAULT 'a''b' NOT NULL,"
						+ " AMT DECIMAL(12,2) DEFAULT 3, D TIMESTAMP, C CLOB, FOREIGN KEY (P_ID, P_CODE) REFERENCES T_PARENT (ID, CODE))",
				"COMMENT ON COLUMN T_CHILD.NAME_ IS 'name'", "CREATE INDEX IDX_CHILD_NAME ON T_CHILD (NAME_)",
				"CREATE VIEW V_CHILD AS SELECT ID FROM T_CHILD");
	}

	@Test
	void readsTableWithColumnFlags() {
		assertFalse(META.isEmpty());
		assertTrue(META.isTableExist("t_child"));
		assertFalse(META.isTableExist("v_child"));
		assertFalse(META.isTableExist("t_none"));

		Table child = META.getTableByName("t_child");
		assertEquals("t_child", child.getName());
		assertEquals("T_CHILD", child.getComment());
		assertEquals(List.of("ID int 0/19/0 N Y N Y null ID",
				"P_ID varchar 64/0/0 Y N Y Y null P_ID",
				"P_CODE varchar 20/0/0 Y N Y Y null P_CODE",
				"NAME_ varchar 50/0/0 N N N Y a'b name",
				"AMT number 0/10/2 Y N N N 3 AMT",
				"D date 0/0/0 Y N N N null D",
				"C clob 0/0/0 Y N N N null C"), describe(child.getColumnList()));
		assertEquals("parent", META.getTableByName("T_PARENT").getComment());
	}

	@Test
	void listsAndPagesTables() {
		assertEquals(Map.of("T_CHILD", "T_CHILD", "T_PARENT", "parent"), META.getTablesByName("t_"));
		assertEquals(Map.of("T_PARENT", "parent"), META.getTablesByName(List.of("t_parent", "t_none")));
		List<Table> found = META.findTablesByName(List.of("t_child"));
		assertEquals(1, found.size());
		assertEquals(7, found.get(0).getColumnList().size());

		PageList<Table> page = (PageList<Table>) META.getTableModelByName(false, "t_", new DefaultPage(2, 1));
		assertEquals(2, page.getPageResult().getTotalCount());
		assertEquals(2, page.getPageResult().getPage());
		assertEquals("T_PARENT", page.get(0).getName());
		assertTrue(page.get(0).getColumnList().isEmpty());

		List<Table> all = META.getTableModelByName("parent");
		assertEquals(1, all.size());
		assertEquals(2, all.get(0).getColumnList().size());
	}

	@Test
	void readsPrimaryKeys() {
		assertEquals(List.of("ID", "CODE"), META.getPKColumns("t_parent"));
		assertEquals(Map.of("T_PARENT", List.of("ID", "CODE"), "T_CHILD", List.of("ID")), META.getPKColumns(List.of("t_parent", "T_CHILD")));
	}
}
