package com.lc.ibps.base.db.table.impl.postgre;

import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.INDEX;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.JDBC;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.P;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

class PostgreIndexOperatorTest {

	private final String table = P + "i_t";

	@BeforeEach
	void setUp() {
		PgFixture.reset();
		JDBC.execute("CREATE TABLE " + table + " (ID INT PRIMARY KEY, A VARCHAR(10), B VARCHAR(10))");
	}

	@AfterEach
	void tearDown() {
		PgFixture.dropAll();
	}

	private static String describe(Index index) {
		return String.join(" ", index.getTableName(), index.getIndexName(), String.valueOf(index.getIndexType()),
				String.valueOf(index.isUnique()), String.valueOf(index.isPkIndex()), String.join(",", index.getColumnList()));
	}

	@Test
	void createsReadsRebuildsAndDropsIndexes() throws Exception {
		Index index = new DefaultIndex();
		index.setTableName(table);
		index.setIndexName(P + "i_ab");
		index.setIndexType("UNIQUE");
		index.setColumnList(List.of("a", "b"));
		INDEX.createIndex(index);
		assertEquals("CREATE  UNIQUE INDEX " + P + "i_ab ON " + table + "(a,b)", index.getIndexDdl());

		Index read = INDEX.getIndex(table, P + "I_AB");
		assertEquals(table + " " + P + "i_ab UNIQUE true false a,b", describe(read));
		assertEquals("CREATE UNIQUE INDEX " + P + "i_ab ON public." + table + " USING btree (a, b)", read.getIndexDdl());
		assertEquals(Map.of(P + "i_t_pkey", table + " " + P + "i_t_pkey UNIQUE true true id", P + "i_ab", describe(read)),
				INDEX.getIndexsByTable(table).stream().collect(Collectors.toMap(Index::getIndexName, PostgreIndexOperatorTest::describe)));
		assertEquals(List.of(describe(read)), INDEX.getIndexByFuzzyMatch(P + "i_a").stream().map(PostgreIndexOperatorTest::describe).toList());
		assertNull(INDEX.getIndexByFuzzyMatch(P + "none"));

		INDEX.rebuildIndex(table, P + "i_ab");
		INDEX.dropIndex(table, P + "i_ab");
		assertNull(INDEX.getIndex(table, P + "i_ab"));
	}
}
