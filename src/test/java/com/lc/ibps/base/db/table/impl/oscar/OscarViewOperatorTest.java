package com.lc.ibps.base.db.table.impl.oscar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class OscarViewOperatorTest {

	private JdbcTemplate jdbcTemplate;

	private OscarViewOperator operator;

	private DatabaseCommonConfig config = new DatabaseCommonConfig();

	@BeforeEach
	void setUp() {
		jdbcTemplate = OscarTestSupport.catalog();
		OscarTestSupport.meta(jdbcTemplate);
		operator = OscarTestSupport.wire(new OscarViewOperator(), jdbcTemplate, config);
	}

	/**
	 * 过滤特殊字符时只处理视图名，视图体原样写入。
	 */
	@Test
	void createOrReplace() throws Exception {
		config.setSpecialEnable(true);
		operator.createOrRep("v_order;", "SELECT * FROM T_ORDER WHERE NAME = 'a'");
		assertEquals(Collections.singletonList("CREATE OR REPLACE VIEW V_ORDER AS SELECT * FROM T_ORDER WHERE NAME = 'a'"),
				OscarTestSupport.ddl(jdbcTemplate));
	}

	@Test
	void listViews() throws Exception {
		assertEquals(Collections.singletonList("V_ORDER"), operator.getViews("v_"));
		assertEquals(0, operator.getViews("t_").size());
		List<String> page = operator.getViews(null, new DefaultPage(1, 10));
		assertEquals(1, ((PageList<String>) page).getPageResult().getTotalCount());
		assertEquals(Collections.singletonList("V_ORDER"), page);

		List<Table> views = operator.getViewsByName("v_ord", null);
		assertEquals("V_ORDER|CREATED|date", views.get(0).getName() + "|" + views.get(0).getColumnList().get(0).getName() + "|"
				+ views.get(0).getColumnList().get(0).getColumnType());
		assertEquals(1, operator.getViewTableModel("v_order").getColumnList().size());
		assertTrue(operator.getViewTableModel("v_none").getColumnList().isEmpty());
		assertEquals(Arrays.asList("number", "number", "date", "varchar"),
				Arrays.asList(operator.getType("NUMERIC"), operator.getType("INTEGER"), operator.getType("TIMESTAMP"), operator.getType("VARCHAR")));
	}
}
