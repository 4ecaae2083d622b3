/*
 * Turns each row into a new Index with one entry in its column list. Uniqueness and primary-key
 * status are read as booleans, the comment comes from DESCRIPTION, and no index type is set.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 人大金仓索引映射（sys_index）：每行一个字段，字段列表可追加，由调用方合并。
 * AMNAME（btree 等访问方法）不是 CREATE 与 INDEX 之间的关键字，不作索引类型。
 */
public class KingbaseIndexMapper implements RowMapper<Index> {

	@Override
	public Index mapRow(ResultSet rs, int rowNum) throws SQLException {
		Index index = new DefaultIndex();
		index.setTableName(rs.getString("TABLE_NAME"));
		index.setIndexName(rs.getString("INDEX_NAME"));
		// JDBC getBoolean gives false for SQL NULL, so a missing flag reads as non-unique.
		index.setUnique(rs.getBoolean("INDISUNIQUE"));
		index.setPkIndex(rs.getBoolean("INDISPRIMARY"));
		index.getColumnList().add(rs.getString("COLUMN_NAME"));
		index.setIndexComment(rs.getString("DESCRIPTION"));
		return index;
	}

}
