/*
 * PostgreSQL table rows become Table models; a blank comments value falls back to table_name.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * PostgreSQL 表模型映射（table_name、comments）。
 */
public class PostgreTableMapper extends AbstractTableMapper {

	public PostgreTableMapper() {
		super("table_name", "comments");
	}

}
