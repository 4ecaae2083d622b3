/*
 * Each VIEW_NAME row becomes a Table whose comment equals the name.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * Oracle 视图列表映射（VIEW_NAME），注释即视图名。
 */
public class OracleViewTableMapper extends AbstractTableMapper {

	public OracleViewTableMapper() {
		super("VIEW_NAME", null);
	}

}
