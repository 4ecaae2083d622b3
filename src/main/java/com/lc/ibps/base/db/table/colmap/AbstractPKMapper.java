/*
 * Turns each primary-key row into its COLUMN_NAME string, so a query returns the key column names
 * in row order.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 主键字段名映射：读取 COLUMN_NAME。
 */
public abstract class AbstractPKMapper implements RowMapper<String> {

	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		return rs.getString("COLUMN_NAME");
	}

}
