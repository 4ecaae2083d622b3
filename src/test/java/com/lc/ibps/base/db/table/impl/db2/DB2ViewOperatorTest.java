package com.lc.ibps.base.db.table.impl.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DB2ViewOperatorTest {

	private static final String VIEWS = "SELECT VIEWNAME VIEW_NAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA = CURRENT SCHEMA";

	private DB2TestSupport db;

	private DB2ViewOperator operator;

	@BeforeEach
	void setUp() {
		db = new DB2TestSupport();
		operator = db.wire(new DB2ViewOperator());
		db.rows("select count(1) from", new Object[] { "COUNT" }, new Object[] { 3 });
		db.rows("SYSCAT.VIEWS", new Object[] { "VIEW_NAME" }, new Object[] { "V_DEMO" }, new Object[] { "V_OTHER" });
		db.rows("SYSCAT.COLUMNS", new Object[] { "TABLE_NAME", "NAME", "TYPENAME", "LENGTH", "PRECISION", "SCALE", "DATA_DEFAULT", "NULLABLE",
				"DESCRIPTION", "IS_PK", "IS_FK", "IS_IDX" }, new Object[] { "V_DEMO", "ID", "VARCHAR", 64, 64, 0, null, "N", "ID", 0, 0, 0 });
	}

	/**
	 * 视图SQL原样使用（不经特殊字符处理）。
	 */
	@Test
	void createOrRep() throws Exception {
		operator.createOrRep("V_DEMO", "SELECT ID FROM T_DEMO WHERE NAME = 'x;'");
		assertEquals(Arrays.asList("CREATE OR REPLACE VIEW V_DEMO AS (SELECT ID FROM T_DEMO WHERE NAME = 'x;')"), db.sqls);
	}

	/**
	 * 按名称前缀查视图；分页时先计数再 OFFSET ... FETCH，返回 PageList；getViewsByName 带上视图字段。
	 */
	@Test
	void views() throws Exception {
		assertEquals(Arrays.asList("V_DEMO", "V_OTHER"), operator.getViews("v_"));
		assertEquals(Arrays.asList(VIEWS + " AND VIEWNAME LIKE 'V_%'"), db.take());
		List<String> page = operator.getViews(null, new DefaultPage(1, 2));
		assertEquals(3, ((PageList<String>) page).getPageResult().getTotalCount());
		assertEquals(Arrays.asList(VIEWS + " OFFSET 0 ROWS FETCH NEXT 2 ROWS ONLY", "select count(1) from (" + VIEWS + ") tmp_count"), db.take());
		List<Table> views = operator.getViewsByName("v", new DefaultPage(1, 2));
		assertEquals(3, ((PageList<Table>) views).getPageResult().getTotalCount());
		assertEquals("ID", views.get(0).getColumnList().get(0).getName());
		assertEquals(0, views.get(1).getColumnList().size());
		assertEquals(Arrays.asList("V_DEMO", "V_OTHER"), db.params.get(2));
		db.take();
		assertEquals("V_DEMO", operator.getViewTableModel("v_demo").getName());
		assertEquals(VIEWS + " AND VIEWNAME LIKE 'V_DEMO'", db.sqls.get(0));
	}
}
