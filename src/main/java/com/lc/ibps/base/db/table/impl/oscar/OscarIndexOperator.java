/*
 * Reuses the Oracle index operator for Oscar, reading indexes from the same dictionary views but
 * selecting NULL as the DDL column.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.base.db.table.impl.oracle.OracleIndexOperator;

/**
 * 神通（Oscar）索引操作：与 Oracle 相同（USER_INDEXES / USER_IND_COLUMNS），只是不用 DBMS_METADATA 取索引 DDL。
 */
public class OscarIndexOperator extends OracleIndexOperator {

	@Override
	public String getDbType() {
		return "oscar";
	}

	@Override
	protected String getIndexSql() {
		return SQL_INDEX_COLUMNS + "NULL AS DDL FROM USER_INDEXES IDX JOIN USER_IND_COLUMNS IDC ON IDX.INDEX_NAME=IDC.INDEX_NAME WHERE 1=1";
	}
}
