/*
 * No comment label is passed, so the comment repeats the view's TABLE_NAME.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * 人大金仓视图映射（TABLE_NAME），注释即视图名。
 */
public class KingbaseViewTableMapper extends AbstractTableMapper {

	public KingbaseViewTableMapper() {
		super("TABLE_NAME", null);
	}

}
