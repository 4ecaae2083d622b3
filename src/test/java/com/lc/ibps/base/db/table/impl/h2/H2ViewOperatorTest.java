package com.lc.ibps.base.db.table.impl.h2;

import static com.lc.ibps.base.db.table.impl.h2.H2Fixture.JDBC;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

class H2ViewOperatorTest {

	private final H2ViewOperator operator = H2Fixture.init(new H2ViewOperator());

	@BeforeEach
	void setUp() throws Exception {
		H2Fixture.reset();
		JDBC.execute("CREATE TABLE T_V (ID VARCHAR(64) PRIMARY KEY, NAME_ VARCHAR(20), AMT DECIMAL(8,2))");
		operator.createOrRep("v_a", "SELECT ID FROM T_V");
		operator.createOrRep("v_a", "SELECT ID, NAME_ FROM T_V WHERE NAME_ <> 'x'");
		operator.createOrRep("v_b", "SELECT AMT FROM T_V");
	}

	private static List<String> names(List<? extends Object> list) {
		return list.stream().map(o -> o instanceof Table ? ((Table) o).getName() : (String) o).toList();
	}

	@Test
	void listsViews() throws Exception {
		assertEquals(List.of("V_A", "V_B"), operator.getViews(null));
		assertEquals(List.of("V_B"), operator.getViews("_b"));
		PageList<String> page = (PageList<String>) operator.getViews("v_", new DefaultPage(2, 1));
		assertEquals(List.of("V_B"), page);
		assertEquals(2, page.getPageResult().getTotalCount());
	}

	@Test
	void readsViewColumns() throws Exception {
		List<Table> views = operator.getViewsByName("a", null);
		assertEquals(List.of("V_A"), names(views));
		assertEquals(List.of("ID", "NAME_"), views.get(0).getColumnList().stream().map(Column::getName).toList());

		PageList<Table> page = (PageList<Table>) operator.getViewsByName(null, new DefaultPage(1, 1));
		assertEquals(List.of("V_A"), names(page));
		assertEquals(2, page.getPageResult().getTotalCount());

		Column amt = operator.getViewTableModel("v_b").getColumnList().get(0);
		assertEquals("number 6/2", amt.getColumnType() + " " + amt.getIntLen() + "/" + amt.getDecimalLen());
		assertEquals("number", operator.getType("BIGINT"));
		assertEquals("date", operator.getType("TIMESTAMP"));
		assertEquals("varchar", operator.getType("CHARACTER VARYING"));
	}
}
