/*
 * Kingbase table rows become Table models; a blank TABLE_COMMENT falls back to the name.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * 人大金仓表模型映射（TABLE_NAME、TABLE_COMMENT）。
 */
public class KingbaseTableMapper extends AbstractTableMapper {

	public KingbaseTableMapper() {
		super("TABLE_NAME", "TABLE_COMMENT");
	}

}
