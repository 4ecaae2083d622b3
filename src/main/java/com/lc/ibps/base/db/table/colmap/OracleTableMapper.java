/*
 * Oracle table rows become Table models; a blank COMMENTS falls back to TABLE_NAME.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * Oracle 表模型映射（TABLE_NAME、COMMENTS）。
 */
public class OracleTableMapper extends AbstractTableMapper {

	public OracleTableMapper() {
		super("TABLE_NAME", "COMMENTS");
	}

}
