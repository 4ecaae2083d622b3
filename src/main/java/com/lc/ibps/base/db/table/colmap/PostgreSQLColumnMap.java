package com.lc.ibps.base.db.table.colmap;

/**
 * PostgreSQL 字段映射（information_schema.columns，data_type 为 udt_name），不含默认值；
 * is_pk、is_fk、is_idx 为计数，批量查询中可为 NULL。
 */
public class PostgreSQLColumnMap extends AbstractColumnMap {

	public PostgreSQLColumnMap() {
		// Lowercase labels match because JDBC label lookup ignores case.
		super("column_name", "data_type", "precisions", null, "is_nullable", "column_comment");
	}

}
