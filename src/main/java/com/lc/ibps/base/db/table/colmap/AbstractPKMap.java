package com.lc.ibps.base.db.table.colmap;

/**
 * 主键字段行映射：name 为 TABLE_NAME，column 为 COLUMN_NAME。
 */
public abstract class AbstractPKMap extends AbstractNameMap {

	protected AbstractPKMap() {
		// The query must return a COLUMN_NAME column alongside TABLE_NAME.
		super("column", "COLUMN_NAME");
	}

}
