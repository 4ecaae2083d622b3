package com.lc.ibps.base.db.table.impl.mysql;

import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.JDBC;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.VIEWS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.ognl.IbpsOgnl;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Table;

/**
 * 视图，以及方言给出的日期表达式（由服务器求值）。
 */
class MySQLViewOperatorTest {

	@BeforeAll
	static void setUp() throws Exception {
		MySQLFixture.reset();
		tearDown();
		JDBC.execute("CREATE TABLE myview_t (id INT, name VARCHAR(20), d DATETIME)");
		JDBC.execute("INSERT INTO myview_t VALUES (1, 'a', '2020-01-02 03:04:05')");
		VIEWS.createOrRep("myview_a", "select id from myview_t");
		VIEWS.createOrRep("myview_b", "select id, d from myview_t");
		VIEWS.createOrRep("myview_a", "select id, name from myview_t");
	}

	@AfterAll
	static void tearDown() {
		JDBC.execute("DROP VIEW IF EXISTS myview_a, myview_b");
		MySQLFixture.drop("myview_t");
	}

	@Test
	void listsViewsWithColumns() throws Exception {
		assertEquals(List.of("myview_a", "myview_b"), VIEWS.getViews("myview_"));
		PageList<String> page = (PageList<String>) VIEWS.getViews("myview_", new DefaultPage(2, 1));
		assertEquals(List.of("myview_b"), page);
		assertEquals(2, page.getPageResult().getTotalCount());

		PageList<Table> tables = (PageList<Table>) VIEWS.getViewsByName("myview_", new DefaultPage(1, 1));
		assertEquals(2, tables.getPageResult().getTotalPages());
		assertEquals(List.of("id int 0/10/0 Y N N N null id", "name varchar 20/0/0 Y N N N null name"),
				MySQLFixture.describe(tables.get(0).getColumnList()));
		assertEquals(List.of("id", "d"), VIEWS.getViewsByName("myview_b", null).get(0).getColumnList().stream().map(c -> c.getName()).toList());
	}

	@Test
	void dateExpressionsRunOnServer() throws Exception {
		String field = IbpsOgnl.dateFieldFormat("d", "mysql", "yyyy-MM-dd HH:mm:ss");
		assertEquals("2020-01-02 03:04:05", JDBC.queryForObject("SELECT " + field + " FROM myview_t", String.class));
		String value = IbpsOgnl.dateValueFormat("'02/01/2020 03:04:05'", "mysql", "dd/MM/yyyy HH:mm:ss");
		assertEquals(1, JDBC.queryForObject("SELECT COUNT(1) FROM myview_t WHERE d = " + value, Integer.class));
	}
}
