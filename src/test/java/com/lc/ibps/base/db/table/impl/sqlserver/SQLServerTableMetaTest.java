package com.lc.ibps.base.db.table.impl.sqlserver;

import static com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.endsWith;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

class SQLServerTableMetaTest {

	private JdbcTemplate jdbc;

	private SQLServerTableMeta meta;

	@BeforeEach
	void setUp() {
		Map<String, Object> results = new LinkedHashMap<>();
		results.put("count(1) from (", 3);
		results.put("COUNT(1) FROM sys.tables", 1);
		results.put("FROM sys.tables o", rows("NAME,COMMENT", "t_order", "订单", "t_user", null));
		results.put("AS TYPENAME", rows("TABLE_NAME,NAME,TYPENAME,LENGTH,PRECISIONS,SCALE,DEFAULTVALUE,NULLABLE,DESCRIPTION,IS_PK,IS_FK,IS_IDX",
				"t_order", "id_", "nvarchar", 64, 0, 0, null, "N", null, 1, 0, 0,
				"T_ORDER", "user_id_", "bigint", null, 19, 0, null, "Y", "用户", 0, 1, 2,
				"t_order", "amount_", "decimal", null, 12, 2, "((0))", "N", null, 0, 0, 0,
				"t_order", "memo_", "nvarchar", -1, 0, 0, "(N'a''b')", "Y", null, 0, 0, 0,
				"t_order", "created_", "datetime", null, 23, 3, "(getdate())", "Y", null, 0, 0, 0));
		results.put("o.name AS TABLE_NAME, c.name AS COLUMN_NAME", rows("TABLE_NAME,COLUMN_NAME", "t_order", "id_", "t_user", "id_", "t_user", "code_"));
		jdbc = SQLServerTestSupport.jdbc(results);
		meta = SQLServerTestSupport.meta(jdbc);
	}

	/**
	 * 字段：类型长度、MAX 为大字段、可空、去括号引号的默认值、注释（无则为名字）、主键/外键/索引标志。
	 */
	@Test
	void tableByNameWithColumnFlags() {
		Table table = meta.getTableByName("t_order");
		assertEquals("t_order|订单|5", table.getName() + "|" + table.getComment() + "|" + table.getColumnList().size());
		verify(jdbc).query(eq("SELECT o.name AS NAME, CAST(ep.value AS NVARCHAR(4000)) AS COMMENT FROM sys.tables o"
				+ " LEFT JOIN sys.extended_properties ep ON ep.class=1 AND ep.major_id=o.object_id AND ep.minor_id=0"
				+ " AND ep.name='MS_Description' WHERE SCHEMA_NAME(o.schema_id)=SCHEMA_NAME() AND o.name IN (?) ORDER BY NAME"),
				any(RowMapper.class), eq("t_order"));
		List<String> columns = Arrays.asList("varchar|64|0|0|null|N|id_|Y|N|N", "int|0|19|0|null|Y|用户|N|Y|Y",
				"number|0|10|2|0|N|amount_|N|N|N", "clob|-1|0|0|a'b|Y|memo_|N|N|N", "date|0|0|0|getdate()|Y|created_|N|N|N");
		for (int i = 0; i < columns.size(); i++) {
			Column c = table.getColumnList().get(i);
			assertEquals(columns.get(i), String.join("|", c.getColumnType(), String.valueOf(c.getCharLen()), String.valueOf(c.getIntLen()),
					String.valueOf(c.getDecimalLen()), c.getDefaultValue(), c.getIsNull(), c.getComment(), c.getIsPk(), c.getIsFk(), c.getIsIndex()));
		}
	}

	@Test
	void tablesByNameAndExistence() {
		assertFalse(meta.isEmpty());
		assertTrue(meta.isTableExist("t_order"));
		verify(jdbc).queryForObject("SELECT COUNT(1) FROM sys.tables WHERE SCHEMA_NAME(schema_id)=SCHEMA_NAME() AND name=?", Integer.class, "t_order");
		assertEquals("{t_order=订单, t_user=t_user}", meta.getTablesByName("ord").toString());
		verify(jdbc).query(any(String.class), any(RowMapper.class), eq("%ord%"));
		assertEquals(2, meta.getTablesByName(Arrays.asList("t_order", "t_user")).size());
		// 字段按表名（不区分大小写）分到各表
		List<Table> tables = meta.findTablesByName(Arrays.asList("t_order", "t_user"));
		assertEquals("5|0", tables.get(0).getColumnList().size() + "|" + tables.get(1).getColumnList().size());
	}

	@Test
	void tableModelsWithPage() {
		List<Table> page = meta.getTableModelByName(false, "o'r", new DefaultPage(2, 1));
		assertEquals(3, ((PageList<Table>) page).getPageResult().getTotalCount());
		String listing = "SELECT o.name AS NAME, CAST(ep.value AS NVARCHAR(4000)) AS COMMENT FROM sys.tables o"
				+ " LEFT JOIN sys.extended_properties ep ON ep.class=1 AND ep.major_id=o.object_id AND ep.minor_id=0"
				+ " AND ep.name='MS_Description' WHERE SCHEMA_NAME(o.schema_id)=SCHEMA_NAME() AND o.name LIKE N'%o''r%'";
		verify(jdbc).queryForObject("select count(1) from (" + listing + " ) tmp_count", Integer.class);
		verify(jdbc).query(eq("SELECT * FROM (SELECT tmp_page.*, ROW_NUMBER() OVER (ORDER BY NAME) tmp_row_number FROM (" + listing
				+ " ) tmp_page) tmp_paged WHERE tmp_row_number BETWEEN 2 AND 2"), any(RowMapper.class));
		List<Table> all = meta.getTableModelByName("ord");
		assertFalse(all instanceof PageList);
		assertEquals(5, all.get(0).getColumnList().size());
	}

	@Test
	void primaryKeys() {
		assertEquals(3, meta.getPKColumns("t_order").size());
		verify(jdbc).query(endsWith(" AND o.name=? ORDER BY ic.key_ordinal"), any(RowMapper.class), eq("t_order"));
		Map<String, List<String>> keys = meta.getPKColumns(Arrays.asList("t_order", "t_user"));
		assertEquals(Collections.singletonList("id_"), keys.get("t_order"));
		assertEquals(Arrays.asList("id_", "code_"), keys.get("t_user"));
		verify(jdbc).query(any(String.class), any(RowMapper.class), eq("t_order"), eq("t_user"));
	}
}
