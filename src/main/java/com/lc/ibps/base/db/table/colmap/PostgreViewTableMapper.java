/*
 * Each viewname row becomes a Table whose comment repeats the name.
 */
package com.lc.ibps.base.db.table.colmap;

/**
 * PostgreSQL 视图列表映射（viewname），注释即视图名。
 */
public class PostgreViewTableMapper extends AbstractTableMapper {

	public PostgreViewTableMapper() {
		super("viewname", null);
	}

}
