/*
 * Delegates to Spring's ColumnMapRowMapper, which builds a LinkedCaseInsensitiveMap. Column order
 * is kept, and lookups ignore case.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;

/**
 * 一行读成 列名→值 的 Map，列名不区分大小写（MySQL 返回大写列名，人大金仓返回小写）。
 */
@SuppressWarnings("rawtypes")
public class MapRowMapper implements RowMapper<Map> {

	private final ColumnMapRowMapper delegate = new ColumnMapRowMapper();

	@Override
	public Map mapRow(ResultSet rs, int rowNum) throws SQLException {
		return delegate.mapRow(rs, rowNum);
	}

}
