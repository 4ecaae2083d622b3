/*
 * Checks transaction handling on a MariaDB database with the dynamic transaction setting switched
 * off. It creates a uniquely named InnoDB table and calls a probe bean that inserts a row and then
 * throws. It then counts rows through a plain JdbcTemplate and asks the bean whether its
 * get-prefixed method runs read-only. The table is dropped in finally whether or not the
 * assertions pass.
 */
package com.lc.ibps.base.db.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.BackendApplication;
import com.lc.ibps.base.db.config.service.TxProbeService;

/**
 * com.lc.db.datasources.dynamic.transaction.enabled=false（MariaDB）：默认切点内的公共方法遇异常（含受检异常）回滚，get* 只读。
 */
@SpringBootTest(classes = { BackendApplication.class, TxProbeService.class }, properties = { "db.host=${test.db.host:127.0.0.1}",
		"com.lc.db.datasources.dynamic.transaction.enabled=false" })
class TransactionConfigureTest {

	// The base-36 nanoTime suffix makes the table name differ between runs that share the
	// database.
	private static final String TABLE = "t_tx_" + Long.toString(System.nanoTime(), 36);

	@Autowired
	TxProbeService service;
	@Autowired
	JdbcTemplate jdbcTemplate;

	@Test
	void matchedMethodRollsBackOnExceptionAndGetIsReadOnly() {
		// InnoDB is required here because a non-transactional engine would keep the inserted row
		// despite a rollback.
		jdbcTemplate.execute("create table " + TABLE + " (id_ int) engine=InnoDB");
		try {
			assertThrows(Exception.class, () -> service.insert(TABLE));
			assertEquals(0, jdbcTemplate.queryForObject("select count(*) from " + TABLE, Integer.class));
			assertTrue(service.getReadOnly());
		} finally {
			jdbcTemplate.execute("drop table " + TABLE);
		}
	}
}
