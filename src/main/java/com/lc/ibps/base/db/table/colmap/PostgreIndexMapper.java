/*
 * Maps one index-column row to an Index that holds that single column, its status and its DDL. The
 * row uses column names shared by several dialects' index queries. The index type is set to a
 * value that can stand in CREATE ... INDEX.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 索引映射（PostgreSQL、Oracle、达梦、神通、DB2 的索引查询给出同名的列）：每行一个字段，字段列表可追加，由调用方合并。
 */
public class PostgreIndexMapper implements RowMapper<Index> {

	@Override
	public Index mapRow(ResultSet rs, int rowNum) throws SQLException {
		Index index = new DefaultIndex();
		index.setTableName(rs.getString("TABLE_NAME"));
		index.setTableType(rs.getString("TABLE_TYPE"));
		index.setIndexName(rs.getString("INDEX_NAME"));
		// 索引类型放在 CREATE 与 INDEX 之间，只取可写在那里的 BITMAP 与 UNIQUE（NORMAL 等不写）
		String indexType = rs.getString("INDEX_TYPE");
		boolean unique = "UNIQUE".equals(rs.getString("UNIQUENESS"));
		// BITMAP takes priority over UNIQUE. E.g. NORMAL with UNIQUENESS UNIQUE gives UNIQUE, and
		// NORMAL with NONUNIQUE gives null.
		index.setIndexType("BITMAP".equals(indexType) ? indexType : unique ? "UNIQUE" : null);
		index.setUnique(unique);
		index.setIndexStatus(rs.getString("STATUS"));
		index.getColumnList().add(rs.getString("COLUMN_NAME"));
		index.setIndexDdl(rs.getString("DDL"));
		return index;
	}

}
