package com.lc.ibps.base.db.table.colmap;

/**
 * PostgreSQL 表名与注释映射：name 为 table_name，comments 为 comments。
 */
public class PostgreTableMap extends AbstractNameMap {

	public PostgreTableMap() {
		// The key and the label are the same, so the query must alias the comment as comments.
		super("comments", "comments");
	}

}
