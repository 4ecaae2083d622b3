package com.lc.ibps.base.db.table.impl.postgre;

import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.JDBC;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.META;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.P;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.column;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Table;

class PostgreTableMetaTest {

	private final String parent = P + "m_parent";

	private final String child = P + "m_child";

	@BeforeEach
	void setUp() {
		PgFixture.reset();
		JDBC.batchUpdate("CREATE TABLE " + parent + " (ID VARCHAR(64) NOT NULL, CODE VARCHAR(20) NOT NULL, CONSTRAINT PK_" + parent
				+ " PRIMARY KEY (ID, CODE))", "COMMENT ON TABLE " + parent + " IS 'parent'",
				"CREATE TABLE " + child + " (ID BIGINT PRIMARY KEY, P_ID VARCHAR(64), P_CODE VARCHAR(20), NAME_ VARCHAR(50) DEFAULT 'a''b' NOT NULL,"
						+ " AMT NUMERIC(12,2) DEFAULT 3, D TIMESTAMP, C TEXT, FOREIGN KEY (P_ID, P_CODE) REFERENCES " + parent + " (ID, CODE))",
				"COMMENT ON COLUMN " + child + ".NAME_ IS 'name'", "CREATE INDEX " + child + "_NAME ON " + child + " (NAME_)",
				"CREATE VIEW " + P + "m_view AS SELECT ID FROM " + child,
				"CREATE TABLE ibps_tenant." + P + "m_other (ID INT PRIMARY KEY)");
	}

	@AfterEach
	void tearDown() {
		PgFixture.dropAll();
	}

	@Test
	void readsTableWithColumnFlags() {
		assertFalse(META.isEmpty());
		assertTrue(META.isTableExist(child.toUpperCase()));
		assertFalse(META.isTableExist(P + "m_view"));
		assertFalse(META.isTableExist(P + "m_other"));
		assertEquals(List.of("id int 0/19/0 N Y N Y id",
				"p_id varchar 64/0/0 Y N Y N p_id",
				"p_code varchar 20/0/0 Y N Y N p_code",
				"name_ varchar 50/0/0 N N N Y name",
				"amt number 0/10/2 Y N N N amt",
				"d date 0/0/0 Y N N N d",
				"c clob 0/0/0 Y N N N c"), describe(META.getTableByName(child).getColumnList()));
		// 表改写（TRUNCATE 换了 relfilenode）后注释仍在
		JDBC.execute("TRUNCATE " + parent + " CASCADE");
		Table table = META.getTableByName(parent);
		assertEquals("parent", table.getComment());
		assertEquals(List.of("id varchar 64/0/0 N Y N Y id", "code varchar 20/0/0 N Y N Y code"), describe(table.getColumnList()));
		assertEquals("parent", META.getTablesByName(List.of(parent)).get(parent));
		assertEquals(List.of("VARCHAR(20)", "NUMERIC(12,2)", "TIMESTAMP", "NUMERIC(10)", "TEXT"),
				List.of(column(null, "a", "varchar", 20, null, "Y", null), column(null, "a", "number", 10, null, "Y", null),
						column(null, "a", "date", 0, null, "Y", null), column(null, "a", "int", 10, null, "Y", null),
						column(null, "a", "clob", 0, null, "Y", null)).stream().map(META::getColumnType).toList());
	}

	@Test
	void listsAndPagesTables() {
		assertEquals(List.of(child, parent), META.getTablesByName(P + "M_").keySet().stream().sorted().toList());
		assertEquals(Map.of(parent, "parent"), META.getTablesByName(List.of(parent, P + "none")));
		List<Table> found = META.findTablesByName(List.of(child));
		assertEquals(1, found.size());
		assertEquals(7, found.get(0).getColumnList().size());

		PageList<Table> page = (PageList<Table>) META.getTableModelByName(false, P + "m_", new DefaultPage(2, 1));
		assertEquals(2, page.getPageResult().getTotalCount());
		assertEquals(2, page.getPageResult().getPage());
		assertEquals(1, page.size());
		assertTrue(page.get(0).getColumnList().isEmpty());

		List<Table> all = META.getTableModelByName(parent);
		assertEquals(1, all.size());
		assertEquals("parent", all.get(0).getComment());
		assertEquals(2, all.get(0).getColumnList().size());
	}

	@Test
	void readsPrimaryKeys() {
		assertEquals(List.of("id", "code"), META.getPKColumns(parent));
		assertEquals(Map.of(parent, List.of("id", "code"), child, List.of("id")), META.getPKColumns(List.of(parent, child)));
	}
}
