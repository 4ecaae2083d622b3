/*
 * Reuses the Oracle index logic for Dameng, but reads ALL_INDEXES and ALL_IND_COLUMNS filtered by
 * table owner instead of the USER_ views. The owner is either the current schema or a ? for the
 * tenant schema, and getIndexArgs puts that schema value ahead of the condition arguments.
 */
package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.impl.oracle.OracleIndexOperator;

import java.util.function.UnaryOperator;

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
		// GET_DDL takes the owner as a third argument, and the join matches both owner and index
		// name, because ALL_ views span several schemas.
		return String.format(SQL_INDEX_COLUMNS + "DBMS_METADATA.GET_DDL('INDEX',IDX.INDEX_NAME,IDX.OWNER) AS DDL "
				+ "FROM ALL_INDEXES IDX JOIN ALL_IND_COLUMNS IDC ON IDX.OWNER=IDC.INDEX_OWNER AND IDX.INDEX_NAME=IDC.INDEX_NAME "
				+ "WHERE IDX.TABLE_OWNER=%s", BaseTableMeta.schemaSql("SYS_CONTEXT('USERENV','CURRENT_SCHEMA')"));
	}

	/**
	 * 租户 schema（getIndexSql 中为 ? 时）在前。
	 */
	@Override
	protected Object[] getIndexArgs(Object[] args) {
		// The identity operator passes the tenant schema through without changing its case.
		return BaseTableMeta.schemaArgs(UnaryOperator.identity(), args);
	}
}
