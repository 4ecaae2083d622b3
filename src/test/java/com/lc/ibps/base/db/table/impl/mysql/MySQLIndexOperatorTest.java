package com.lc.ibps.base.db.table.impl.mysql;

import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.INDEXES;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.JDBC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

class MySQLIndexOperatorTest {

	private static final String T = "myidx_t";

	@BeforeEach
	void setUp() {
		MySQLFixture.reset();
		MySQLFixture.drop(T);
		JDBC.execute("CREATE TABLE " + T + " (id INT PRIMARY KEY, a VARCHAR(10), b INT)");
	}

	@AfterEach
	void tearDown() {
		MySQLFixture.drop(T);
	}

	private static String describe(Index index) {
		return index.getIndexName() + " " + index.getTableName() + " " + index.getColumnList() + " unique=" + index.isUnique() + " pk="
				+ index.isPkIndex();
	}

	@Test
	void createsReadsRebuildsAndDropsIndexes() throws Exception {
		Index index = new DefaultIndex();
		index.setIndexName("ix_myidx_ab");
		index.setTableName(T);
		index.setIndexType("UNIQUE");
		index.setColumnList(List.of("a", "b"));
		INDEXES.createIndex(index);
		assertEquals("CREATE UNIQUE  INDEX ix_myidx_ab ON myidx_t(a,b)", index.getIndexDdl());

		assertEquals("ix_myidx_ab myidx_t [a, b] unique=true pk=false", describe(INDEXES.getIndex(T, "ix_myidx_ab")));
		assertEquals(List.of("PRIMARY myidx_t [id] unique=true pk=true", "ix_myidx_ab myidx_t [a, b] unique=true pk=false"),
				INDEXES.getIndexsByTable(T).stream().map(MySQLIndexOperatorTest::describe).toList());
		assertEquals(List.of("ix_myidx_ab myidx_t [a, b] unique=true pk=false"),
				INDEXES.getIndexByFuzzyMatch("x_myidx_").stream().map(MySQLIndexOperatorTest::describe).toList());

		INDEXES.rebuildIndex(T, "ix_myidx_ab");
		assertTrue(INDEXES.getIndex(T, "ix_myidx_ab").isUnique());

		INDEXES.dropIndex(T, "ix_myidx_ab");
		assertEquals(1, INDEXES.getIndexsByTable(T).size());
	}
}
