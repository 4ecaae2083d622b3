/*
 * Probe bean for the transaction test: insert writes one row and then throws a checked Exception,
 * so the row survives only if the surrounding transaction commits; getReadOnly reports whether the
 * current transaction is read-only.
 */
package com.lc.ibps.base.db.config.service;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * TransactionConfigureTest 的 bean：所在包合默认切点 execution(public * com.lc.ibps..service..*(..))。
 */
public class TxProbeService {

	private final JdbcTemplate jdbcTemplate;

	public TxProbeService(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** 写入一行后抛出受检异常 */
	public void insert(String table) throws Exception {
		jdbcTemplate.update("insert into " + table + " values (1)");
		throw new Exception("rollback");
	}

	public boolean getReadOnly() {
		return TransactionSynchronizationManager.isCurrentTransactionReadOnly();
	}
}
