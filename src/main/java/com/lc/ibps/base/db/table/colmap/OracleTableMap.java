package com.lc.ibps.base.db.table.colmap;

/**
 * Oracle 表名与注释映射：name 为 TABLE_NAME，comments 为 COMMENTS（键不区分大小写）。
 */
public class OracleTableMap extends AbstractNameMap {

	public OracleTableMap() {
		// The key stays lowercase "comments" even though the label is COMMENTS.
		super("comments", "COMMENTS");
	}

}
