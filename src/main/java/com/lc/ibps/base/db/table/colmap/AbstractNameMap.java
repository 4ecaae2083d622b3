/*
 * Maps one result row to a map with two entries: the table name under "name", and one column under
 * a key. Subclasses choose that key and column only through the constructor and share the row
 * mapping.
 */
package com.lc.ibps.base.db.table.colmap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * 把一行读成 {name: TABLE_NAME, 键: 指定列} 的 Map；键不区分大小写（调用方有的读 "name"，有的读 "NAME"）。
 */
public abstract class AbstractNameMap implements RowMapper<Map<String, String>> {

	private final String valueKey;

	private final String valueLabel;

	/**
	 * @param valueKey   Map 中的键
	 * @param valueLabel 查询中的列名
	 */
	protected AbstractNameMap(String valueKey, String valueLabel) {
		this.valueKey = valueKey;
		this.valueLabel = valueLabel;
	}

	@Override
	public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
		Map<String, String> map = new LinkedCaseInsensitiveMap<String>();
		// Read by label, so every subclass query must expose its table name as TABLE_NAME.
		map.put("name", rs.getString("TABLE_NAME"));
		map.put(valueKey, rs.getString(valueLabel));
		return map;
	}

}
