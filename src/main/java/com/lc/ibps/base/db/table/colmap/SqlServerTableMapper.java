/*
 * Maps one row of a SQL Server table listing to a Table, taking the name from NAME and the comment
 * from COMMENT.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * SQLServer TableMapper
 */
public class SqlServerTableMapper implements RowMapper<Table> {

	/**
	 * SQLServer sql语句 Map方法
	 */
	@Override
	public Table mapRow(ResultSet rs, int row) throws SQLException {
		Table tableModel = new DefaultTable();
		String tableName = rs.getString("NAME");
		String comments = rs.getString("COMMENT");
		// A null or blank COMMENT falls back to the table name, e.g. table ORDERS with no comment
		// gets comment ORDERS, so the comment is blank only when NAME is too.
		if (StringUtil.isBlank(comments)) {
			comments = tableName;
		}
		tableModel.setName(tableName);
		tableModel.setComment(comments);
		return tableModel;
	}

}
