package com.lc.ibps.base.db.table.colmap;

/**
 * 人大金仓表名与注释映射：name 为 TABLE_NAME，comments 为 TABLE_COMMENT。
 */
public class KingbaseTableMap extends AbstractNameMap {

	public KingbaseTableMap() {
		// The map key "comments" is read case-insensitively; the query must supply TABLE_COMMENT.
		super("comments", "TABLE_COMMENT");
	}

}
