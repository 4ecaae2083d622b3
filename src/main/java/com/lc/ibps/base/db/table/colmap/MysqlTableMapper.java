/*
 * MySQL table rows become Table models; a blank table_comment falls back to table_name.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * MySQL 表模型映射（table_name、table_comment）。
 */
public class MysqlTableMapper extends AbstractTableMapper {

	public MysqlTableMapper() {
		super("table_name", "table_comment");
	}

}
