package com.lc.ibps.base.db.table.impl.h2;

import static com.lc.ibps.base.db.table.impl.h2.H2Fixture.JDBC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

class H2IndexOperatorTest {

	private final H2IndexOperator operator = H2Fixture.init(new H2IndexOperator());

	@BeforeEach
	void setUp() throws Exception {
		H2Fixture.reset();
		JDBC.execute("CREATE TABLE T_I (ID VARCHAR(64) PRIMARY KEY, A VARCHAR(10), B VARCHAR(10), C VARCHAR(10))");
		Index index = new DefaultIndex();
		index.setTableName("t_i");
		index.setIndexName("idx_ab");
		index.setIndexType("UNIQUE");
		index.setColumnList(List.of("a", "b"));
		operator.createIndex(index);
		assertEquals("CREATE UNIQUE INDEX idx_ab ON t_i(a,b)", index.getIndexDdl());
	}

	@Test
	void readsIndexes() throws Exception {
		Index ab = operator.getIndex("t_i", "IDX_AB");
		assertEquals(List.of("A", "B"), ab.getColumnList());
		assertTrue(ab.isUnique());
		assertFalse(ab.isPkIndex());
		assertEquals("CREATE UNIQUE INDEX IDX_AB ON T_I(A,B)", ab.getIndexDdl());

		List<Index> all = operator.getIndexsByTable("t_i");
		assertEquals(2, all.size());
		Index pk = all.get(0).isPkIndex() ? all.get(0) : all.get(1);
		assertEquals(List.of("ID"), pk.getColumnList());
		assertNull(pk.getIndexDdl());
		assertEquals(List.of("IDX_AB"), operator.getIndexByFuzzyMatch("x_a").stream().map(Index::getIndexName).toList());
	}

	@Test
	void rebuildsAndDropsIndex() throws Exception {
		operator.rebuildIndex("t_i", "idx_ab");
		assertEquals(List.of("A", "B"), operator.getIndex("t_i", "idx_ab").getColumnList());
		assertEquals("DROP INDEX idx_ab", operator.dropIndexSql("t_i", "idx_ab"));
		operator.dropIndex("t_i", "idx_ab");
		assertNull(operator.getIndex("t_i", "idx_ab"));
		assertEquals(1, operator.getIndexsByTable("t_i").size());
	}
}
