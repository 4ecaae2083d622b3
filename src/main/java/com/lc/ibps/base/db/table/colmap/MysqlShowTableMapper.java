/*
 * Reads the CREATE TABLE text by position, because column one of the row holds the table name.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * SHOW CREATE TABLE 结果映射：取第二列（Create Table）的建表语句。
 */
public class MysqlShowTableMapper implements RowMapper<String> {

	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		return rs.getString(2);
	}

}
