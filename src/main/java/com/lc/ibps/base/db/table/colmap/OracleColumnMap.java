/*
 * Gives the Oracle labels to the base column mapper and changes only how the default value is
 * read. A DEFAULTVALUE column is used when the query has one.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Oracle 字段映射（USER_TAB_COLUMNS），IS_PK、IS_FK、IS_IDX 为计数。
 */
public class OracleColumnMap extends AbstractColumnMap {

	public OracleColumnMap() {
		super("NAME", "TYPENAME", "PRECISION", "DATA_DEFAULT", "NULLABLE", "DESCRIPTION");
	}

	/**
	 * 单表查询把 DATA_DEFAULT 别名为 DEFAULTVALUE，批量与视图查询没有别名。
	 */
	@Override
	protected String getDefaultValue(ResultSet rs, String label) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		// Labels are compared case-insensitively on every row; with no match, the base reads the
		// given label, DATA_DEFAULT.
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			if ("DEFAULTVALUE".equalsIgnoreCase(metaData.getColumnLabel(i))) {
				return rs.getString(i);
			}
		}
		return super.getDefaultValue(rs, label);
	}

}
