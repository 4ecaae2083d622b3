package com.lc.ibps.base.db.table.impl.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DB2TableMetaTest {

	private static final Object[] TABLE_LABELS = { "TABLE_NAME", "COMMENTS" };

	private static final Object[] COLUMN_LABELS = { "TABLE_NAME", "NAME", "TYPENAME", "LENGTH", "PRECISION", "SCALE", "DATA_DEFAULT",
			"NULLABLE", "DESCRIPTION", "IS_PK", "IS_FK", "IS_IDX" };

	private DB2TestSupport db;

	private DB2TableMeta meta;

	@BeforeEach
	void setUp() {
		db = new DB2TestSupport();
		meta = db.meta;
		db.rows("SYSCAT.COLUMNS", COLUMN_LABELS,
				new Object[] { "T_DEMO", "ID", "VARCHAR", 64, 64, 0, null, "N", "ID", 1, 0, 1 },
				new Object[] { "T_DEMO", "AMOUNT", "DECIMAL", 12, 12, 2, "0", "N", "金额", 0, 0, 0 },
				new Object[] { "T_DEMO", "MAIN_ID", "BIGINT", 8, 8, 0, null, "Y", "MAIN_ID", 0, 1, 1 },
				new Object[] { "T_DEMO", "CREATED", "TIMESTAMP", 10, 10, 6, null, "Y", "CREATED", 0, 0, 0 },
				new Object[] { "T_OTHER", "REMARK", "CLOB", 1048576, 1048576, 0, null, "Y", "REMARK", 0, 0, 0 });
	}

	@Test
	void existence() {
		assertTrue(meta.isEmpty());
		assertFalse(meta.isTableExist("t_demo"));
		db.rows("SYSCAT.TABLES", new Object[] { "COUNT" }, new Object[] { 1 });
		assertFalse(meta.isEmpty());
		assertTrue(meta.isTableExist("t_demo"));
		assertEquals("SELECT COUNT(1) FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME = ?", db.sqls.get(3));
		assertEquals(Collections.singletonList("T_DEMO"), db.params.get(3));
	}

	/**
	 * 表与字段：DB2 类型转为通用类型，主键、外键、索引标记与可空、注释来自目录。
	 */
	@Test
	void tableByName() {
		db.rows("SYSCAT.TABLES", TABLE_LABELS, new Object[] { "T_DEMO", "演示" });
		Table table = meta.getTableByName("t_demo");
		assertEquals("T_DEMO", table.getName());
		assertEquals("演示", table.getComment());
		assertEquals(Arrays.asList("T_DEMO", "T_DEMO"), Arrays.asList(db.params.get(0).get(0), db.params.get(1).get(0)));
		assertTrue(db.sqls.get(1).endsWith(" FROM SYSCAT.COLUMNS C WHERE C.TABSCHEMA = CURRENT SCHEMA AND C.TABNAME = ? ORDER BY C.COLNO"));
		List<Column> columns = table.getColumnList();
		Column id = columns.get(0);
		assertEquals(Arrays.asList("ID", "varchar", 64, "Y", "N", "Y", "N"),
				Arrays.asList(id.getName(), id.getColumnType(), id.getCharLen(), id.getIsPk(), id.getIsFk(), id.getIsIndex(), id.getIsNull()));
		Column amount = columns.get(1);
		assertEquals(Arrays.asList("number", 10, 2, "0", "金额"),
				Arrays.asList(amount.getColumnType(), amount.getIntLen(), amount.getDecimalLen(), amount.getDefaultValue(), amount.getComment()));
		Column mainId = columns.get(2);
		assertEquals(Arrays.asList("int", 19, "Y", "Y", "Y"),
				Arrays.asList(mainId.getColumnType(), mainId.getIntLen(), mainId.getIsFk(), mainId.getIsIndex(), mainId.getIsNull()));
		assertEquals("date", columns.get(3).getColumnType());
		assertEquals("clob", columns.get(4).getColumnType());
		assertEquals("DECIMAL(12,2)", meta.getColumnType(amount));
		assertEquals("BIGINT", meta.getColumnType(mainId));
		assertEquals("TIMESTAMP", meta.getColumnType(columns.get(3)));
	}

	@Test
	void tablesByName() {
		db.rows("SYSCAT.TABLES", TABLE_LABELS, new Object[] { "T_DEMO", "演示" }, new Object[] { "T_OTHER", "T_OTHER" });
		assertEquals("{T_DEMO=演示, T_OTHER=T_OTHER}", meta.getTablesByName("t_").toString());
		assertEquals(Collections.singletonList("%T_%"), db.params.get(0));
		meta.getTablesByName(Arrays.asList("t_demo", "t_other"));
		assertTrue(db.sqls.get(1).endsWith(" AND TABNAME IN (?,?)"));
		assertEquals(Arrays.asList("T_DEMO", "T_OTHER"), db.params.get(1));
		List<Table> tables = meta.findTablesByName(Arrays.asList("t_demo", "t_other"));
		assertEquals(4, tables.get(0).getColumnList().size());
		assertEquals("REMARK", tables.get(1).getColumnList().get(0).getName());
	}

	/**
	 * 分页：先按过滤后的SQL计数，再 OFFSET ... FETCH 取一页，返回带总数的 PageList。
	 */
	@Test
	void tableModelsPaged() {
		db.rows("select count(1) from", new Object[] { "COUNT" }, new Object[] { 7 });
		db.rows("SYSCAT.TABLES", TABLE_LABELS, new Object[] { "T_DEMO", "演示" });
		List<Table> tables = meta.getTableModelByName(false, "de'mo", new DefaultPage(2, 5));
		String sql = "SELECT TABNAME TABLE_NAME, COALESCE(NULLIF(REMARKS, ''), TABNAME) COMMENTS FROM SYSCAT.TABLES"
				+ " WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME LIKE '%DE''MO%'";
		assertEquals(Arrays.asList("select count(1) from (" + sql + ") tmp_count", sql + " OFFSET 5 ROWS FETCH NEXT 5 ROWS ONLY"), db.sqls);
		assertEquals(7, ((PageList<Table>) tables).getPageResult().getTotalCount());
		assertEquals(2, ((PageList<Table>) tables).getPageResult().getTotalPages());
		assertTrue(tables.get(0).getColumnList().isEmpty());
		assertEquals(4, meta.getTableModelByName("t_demo").get(0).getColumnList().size());
	}

	@Test
	void pkColumns() {
		db.rows("SYSCAT.TABCONST", new Object[] { "TABLE_NAME", "COLUMN_NAME" }, new Object[] { "T_DEMO", "ID" }, new Object[] { "T_DEMO", "CODE" });
		assertEquals(Arrays.asList("ID", "CODE"), meta.getPKColumns("t_demo"));
		assertTrue(db.sqls.get(0).endsWith(" AND T.TABNAME = ? ORDER BY K.COLSEQ"));
		db.rows("SYSCAT.TABCONST", new Object[] { "TABLE_NAME", "COLUMN_NAME" }, new Object[] { "T_DEMO", "ID" },
				new Object[] { "T_DEMO", "CODE" }, new Object[] { "T_OTHER", "ID" });
		Map<String, List<String>> pks = meta.getPKColumns(Arrays.asList("t_demo", "t_other"));
		assertEquals(Arrays.asList("ID", "CODE"), pks.get("T_DEMO"));
		assertEquals(Collections.singletonList("ID"), pks.get("T_OTHER"));
		assertEquals(Arrays.asList("T_DEMO", "T_OTHER"), db.params.get(1));
	}
}
