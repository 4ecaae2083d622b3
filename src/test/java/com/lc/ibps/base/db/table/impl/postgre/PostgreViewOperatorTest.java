package com.lc.ibps.base.db.table.impl.postgre;

import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.JDBC;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.P;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.VIEW;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.ognl.IbpsOgnl;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Table;

class PostgreViewOperatorTest {

	@BeforeEach
	void setUp() {
		PgFixture.reset();
		JDBC.execute("CREATE TABLE " + P + "v_t (ID INT PRIMARY KEY, NAME VARCHAR(20), AMT NUMERIC(12,2), D TIMESTAMP)");
	}

	@AfterEach
	void tearDown() {
		PgFixture.dropAll();
	}

	@Test
	void createsListsAndPagesViews() throws Exception {
		VIEW.createOrRep(P + "v_a", "select id, name from " + P + "v_t");
		VIEW.createOrRep(P + "v_b", "select id, amt from " + P + "v_t");
		VIEW.createOrRep(P + "v_b", "select id, amt, d from " + P + "v_t");
		assertEquals(List.of(P + "v_a", P + "v_b"), VIEW.getViews(P + "v_").stream().sorted().toList());

		PageList<String> names = (PageList<String>) VIEW.getViews(P + "v_", new DefaultPage(2, 1));
		assertEquals(1, names.size());
		assertEquals(2, names.getPageResult().getTotalCount());
		assertEquals(2, names.getPageResult().getPage());

		PageList<Table> views = (PageList<Table>) VIEW.getViewsByName(P + "v_b", new DefaultPage(1, 10));
		assertEquals(1, views.getPageResult().getTotalCount());
		assertEquals(1, views.getPageResult().getPage());
		assertEquals(P + "v_b", views.get(0).getName());
		assertEquals(List.of("id int 0/10/0 Y N N N id", "amt number 0/10/2 Y N N N amt", "d date 0/0/0 Y N N N d"),
				describe(views.get(0).getColumnList()));
	}

	@Test
	void dateExpressionsRunOnServer() throws Exception {
		String format = "yyyy-MM-dd HH:mm:ss";
		assertEquals("2024-01-02 13:04:05", JDBC.queryForObject(
				"select " + IbpsOgnl.dateFieldFormat("TIMESTAMP '2024-01-02 13:04:05'", "postgres", format), String.class));
		assertEquals(Timestamp.valueOf("2024-01-02 13:04:05"), JDBC.queryForObject(
				"select " + IbpsOgnl.dateValueFormat("'2024-01-02 13:04:05'", "postgres", format), Timestamp.class));
	}
}
