package com.lc.ibps.base.db.table.impl.sqlserver;

import static com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTestSupport.executed;
import static com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.endsWith;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.verify;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

class SQLServerViewOperatorTest {

	private JdbcTemplate jdbc;

	private SQLServerViewOperator operator;

	@BeforeEach
	void setUp() {
		Map<String, Object> results = new LinkedHashMap<>();
		results.put("count(1) from (", 2);
		// 分页时方言多出行号列
		results.put("FROM sys.views o", rows("NAME,COMMENT,tmp_row_number", "v_order", "订单视图", 1, "v_user", null, 2));
		results.put("AS TYPENAME", rows("TABLE_NAME,NAME,TYPENAME,LENGTH,PRECISIONS,SCALE,DEFAULTVALUE,NULLABLE,DESCRIPTION,IS_PK,IS_FK,IS_IDX",
				"v_order", "id_", "nvarchar", 64, 0, 0, null, "Y", null, 0, 0, 0));
		jdbc = SQLServerTestSupport.jdbc(results);
		SQLServerTestSupport.meta(jdbc);
		operator = SQLServerTestSupport.wire(new SQLServerViewOperator(), jdbc);
	}

	/**
	 * 先删后建，各自一批；视图语句不过滤特殊字符，视图名过滤。
	 */
	@Test
	void createOrRep() throws Exception {
		DatabaseCommonConfig config = new DatabaseCommonConfig();
		config.setSpecialEnable(true);
		operator.setDatabaseCommonConfig(config);
		operator.createOrRep("v_order;", "SELECT id_ FROM t_order WHERE status_='1'");
		assertEquals(Arrays.asList("IF OBJECT_ID(N'v_order','V') IS NOT NULL DROP VIEW v_order",
				"CREATE VIEW v_order AS SELECT id_ FROM t_order WHERE status_='1'"), executed(jdbc));
	}

	@Test
	void views() throws Exception {
		assertEquals(Arrays.asList("v_order", "v_user"), operator.getViews("ord"));
		verify(jdbc).query(endsWith("FROM sys.views o LEFT JOIN sys.extended_properties ep ON ep.class=1 AND ep.major_id=o.object_id"
				+ " AND ep.minor_id=0 AND ep.name='MS_Description' WHERE SCHEMA_NAME(o.schema_id)=SCHEMA_NAME() AND o.name LIKE N'%ord%' ORDER BY NAME"),
				any(RowMapper.class));
		List<String> page = operator.getViews("ord", new DefaultPage(2, 1));
		assertEquals(2, ((PageList<String>) page).getPageResult().getTotalCount());
		assertEquals("v_order", page.get(0));
		verify(jdbc).query(startsWith("SELECT * FROM (SELECT tmp_page.*, ROW_NUMBER() OVER (ORDER BY NAME) tmp_row_number"), any(RowMapper.class));

		List<Table> views = operator.getViewsByName(null, null);
		assertEquals("v_order|订单视图|[id_]|v_user|v_user|[]", views.get(0).getName() + "|" + views.get(0).getComment() + "|"
				+ views.get(0).getColumnList().stream().map(c -> c.getName()).toList() + "|" + views.get(1).getName() + "|"
				+ views.get(1).getComment() + "|" + views.get(1).getColumnList());
	}
}
