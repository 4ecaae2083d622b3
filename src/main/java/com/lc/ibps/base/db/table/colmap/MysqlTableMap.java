package com.lc.ibps.base.db.table.colmap;

/**
 * MySQL 表名与注释映射：name 为 table_name，comments 为 table_comment。
 */
public class MysqlTableMap extends AbstractNameMap {

	public MysqlTableMap() {
		// A lowercase label works because JDBC looks up column labels without regard to case.
		super("comments", "table_comment");
	}

}
