/*
 * No comment label is passed, so the view's comment repeats its VIEW_NAME.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * Oracle 单个视图映射（VIEW_NAME），注释即视图名。
 */
public class OracleViewNameMapper extends AbstractTableMapper {

	public OracleViewNameMapper() {
		super("VIEW_NAME", null);
	}

}
