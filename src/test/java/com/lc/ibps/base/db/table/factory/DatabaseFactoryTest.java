/*
 * Checks that DatabaseFactory maps each supported key to its family of table meta, table operator,
 * index operator, view operator and dialect classes. It also checks that unknown keys, a
 * differently cased key, the empty string and null all fail with the factory's shared message.
 */
package com.lc.ibps.base.db.table.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DatabaseFactoryTest {

	/** 键 → 表元数据、表操作、索引操作、视图操作、方言的类名前缀 */
	@Test
	void eachKeyGivesItsDatabaseClasses() throws Exception {
		// Each case is the key, then the prefix of the four operator classes, then the prefix of
		// the dialect; the dialect prefix can differ (Postgre versus PostgreSQL), and mssql and
		// "microsoft sql server" share the SQL Server classes.
		String[][] cases = { { "mysql", "MySQL", "MySQL" }, { "postgres", "Postgre", "PostgreSQL" }, { "oracle", "Oracle", "Oracle" },
				{ "dm", "Dm", "DM" }, { "kingbase", "Kingbase", "Kingbase" }, { "mssql", "SQLServer", "SQLServer2005" },
				{ "microsoft sql server", "SQLServer", "SQLServer2005" }, { "db2", "DB2", "DB2" }, { "h2", "H2", "H2" },
				{ "oscar", "Oscar", "Oscar" } };
		for (String[] c : cases) {
			List<String> names = Arrays.asList(DatabaseFactory.getTableMetaByDbType(c[0]).getClass().getSimpleName(),
					DatabaseFactory.getTableOperator(c[0]).getClass().getSimpleName(),
					DatabaseFactory.getIndexOperator(c[0]).getClass().getSimpleName(),
					DatabaseFactory.getViewOperator(c[0]).getClass().getSimpleName(),
					DatabaseFactory.getDialect(c[0]).getClass().getSimpleName());
			assertEquals(Arrays.asList(c[1] + "TableMeta", c[1] + "TableOperator", c[1] + "IndexOperator", c[1] + "ViewOperator",
					c[2] + "Dialect"), names, c[0]);
		}
	}

	@Test
	void unknownKeysThrow() {
		// "MySQL" fails while "mysql" works, so keys are case-sensitive.
		for (String key : new String[] { "sqlite", "MySQL", "", null }) {
			for (Executable call : new Executable[] { () -> DatabaseFactory.getTableMetaByDbType(key), () -> DatabaseFactory.getTableOperator(key),
					() -> DatabaseFactory.getIndexOperator(key), () -> DatabaseFactory.getViewOperator(key), () -> DatabaseFactory.getDialect(key) }) {
				assertEquals(DatabaseFactory.EXCEPTION_MSG, assertThrows(Exception.class, call).getMessage());
			}
		}
	}
}
