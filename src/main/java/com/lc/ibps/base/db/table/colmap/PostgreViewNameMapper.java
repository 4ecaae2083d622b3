/*
 * No comment label is passed, so a single view's comment repeats its viewname.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * PostgreSQL 单个视图映射（viewname），注释即视图名。
 */
public class PostgreViewNameMapper extends AbstractTableMapper {

	public PostgreViewNameMapper() {
		super("viewname", null);
	}

}
