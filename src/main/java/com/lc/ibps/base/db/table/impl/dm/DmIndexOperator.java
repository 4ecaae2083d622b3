package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.base.db.table.impl.oracle.OracleIndexOperator;

/**
 * 达梦索引操作：与 Oracle 相同，索引从 ALL_INDEXES / ALL_IND_COLUMNS 按当前 schema 取。
 */
public class DmIndexOperator extends OracleIndexOperator {

	@Override
	public String getDbType() {
		return "dm";
	}

	@Override
	protected String getIndexSql() {
		return String.format(SQL_INDEX_COLUMNS + "DBMS_METADATA.GET_DDL('INDEX',IDX.INDEX_NAME,IDX.OWNER) AS DDL "
				+ "FROM ALL_INDEXES IDX JOIN ALL_IND_COLUMNS IDC ON IDX.OWNER=IDC.INDEX_OWNER AND IDX.INDEX_NAME=IDC.INDEX_NAME "
				+ "WHERE IDX.TABLE_OWNER=%s", CurrentSchemaUtil.getSchema(true));
	}
}
