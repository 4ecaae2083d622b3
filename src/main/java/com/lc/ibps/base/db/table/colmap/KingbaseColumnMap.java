/*
 * Gives the Kingbase labels to the base column mapper. The key flags come from the row's
 * constraint type and from a separately fetched list of index rows.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.framework.table.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 人大金仓字段映射（INFORMATION_SCHEMA.COLUMNS 关联 SYS_CONSTRAINT）。
 */
@SuppressWarnings("rawtypes")
public class KingbaseColumnMap extends AbstractColumnMap {

	/**
	 * 索引字段的行（table_name、column_name），可为 null
	 */
	private final List<Map> idxMaps;

	public KingbaseColumnMap(List<Map> idxMaps) {
		super("COLUMN_NAME", "UDT_NAME", "PRECISIONS", null, "IS_NULLABLE", "DESCRIPTION");
		this.idxMaps = idxMaps;
	}

	/**
	 * CONTYPE 为 p 是主键、f 是外键；在索引行中出现即有索引。
	 */
	@Override
	protected void setKeys(ResultSet rs, Column column) throws SQLException {
		String contype = rs.getString("CONTYPE");
		// Each row carries one CONTYPE, so a row marks a column as PK or as FK, never both.
		column.setIsPk(flag("p".equals(contype)));
		column.setIsFk(flag("f".equals(contype)));
		column.setIsIndex(flag(hasRow(idxMaps, column, null)));
	}

}
