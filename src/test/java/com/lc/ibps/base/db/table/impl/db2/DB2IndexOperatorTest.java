package com.lc.ibps.base.db.table.impl.db2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DB2IndexOperatorTest {

	private DB2TestSupport db;

	private DB2IndexOperator operator;

	@BeforeEach
	void setUp() {
		db = new DB2TestSupport();
		operator = db.wire(new DB2IndexOperator());
	}

	@Test
	void statements() throws Exception {
		Index index = new DefaultIndex();
		index.setTableName("T_DEMO");
		index.setIndexName("UQ_DEMO_CODE");
		index.setIndexType("UNIQUE");
		index.setColumnList(Arrays.asList("CODE", "TENANT_ID"));
		operator.createIndex(index);
		assertEquals("CREATE UNIQUE INDEX UQ_DEMO_CODE ON T_DEMO(CODE,TENANT_ID)", index.getIndexDdl());
		operator.dropIndex("T_DEMO", "UQ_DEMO_CODE");
		operator.rebuildIndex("T_DEMO", "UQ_DEMO_CODE");
		assertEquals(Arrays.asList(index.getIndexDdl(), "DROP INDEX UQ_DEMO_CODE", "CALL SYSPROC.ADMIN_CMD('REORG INDEXES ALL FOR TABLE T_DEMO')"),
				db.sqls);
	}

	/**
	 * 每个索引字段一行，按表名与索引名合并；UNIQUERULE P 为主键索引，P、U 为唯一索引。
	 */
	@Test
	void indexes() throws Exception {
		assertNull(operator.getIndex("t_demo", "idx_a"));
		assertEquals(Arrays.asList("T_DEMO", "IDX_A"), db.params.get(0));
		assertTrue(db.sqls.get(0).endsWith("WHERE I.TABSCHEMA = CURRENT SCHEMA AND I.TABNAME = ? AND I.INDNAME = ?"
				+ " ORDER BY I.TABNAME, I.INDNAME, C.COLSEQ"));
		db.rows("SYSCAT.INDEXES",
				new Object[] { "TABLE_NAME", "TABLE_TYPE", "INDEX_NAME", "INDEX_TYPE", "UNIQUENESS", "UNIQUERULE", "STATUS", "COLUMN_NAME", "DDL" },
				new Object[] { "T_DEMO", "TABLE", "PK_T_DEMO", "REG", "UNIQUE", "P", null, "ID", null },
				new Object[] { "T_DEMO", "TABLE", "IDX_A", "REG", "NONUNIQUE", "D", null, "A", null },
				new Object[] { "T_DEMO", "TABLE", "IDX_A", "REG", "NONUNIQUE", "D", null, "B", null },
				new Object[] { "T_DEMO", "TABLE", "UQ_C", "REG", "UNIQUE", "U", null, "C", null });
		List<Index> indexes = operator.getIndexsByTable("t_demo");
		assertEquals(Collections.singletonList("T_DEMO"), db.params.get(1));
		assertEquals(3, indexes.size());
		Index pk = indexes.get(0);
		assertEquals(Arrays.asList("PK_T_DEMO", true, true, "UNIQUE", Collections.singletonList("ID")),
				Arrays.asList(pk.getIndexName(), pk.isPkIndex(), pk.isUnique(), pk.getIndexType(), pk.getColumnList()));
		Index plain = indexes.get(1);
		assertEquals(Arrays.asList("IDX_A", false, false, null, Arrays.asList("A", "B")),
				Arrays.asList(plain.getIndexName(), plain.isPkIndex(), plain.isUnique(), plain.getIndexType(), plain.getColumnList()));
		Index unique = indexes.get(2);
		assertEquals(Arrays.asList(false, true), Arrays.asList(unique.isPkIndex(), unique.isUnique()));
		assertEquals(3, operator.getIndexByFuzzyMatch("a").size());
		assertEquals(Collections.singletonList("%A%"), db.params.get(2));
	}
}
