package com.lc.ibps.base.db.mybatis.support;

import com.lc.ibps.base.db.mybatis.Dialect;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 分页辅助。
 */
public class SQLHelp {

	/**
	 * 按方言的计数SQL统计未分页SQL的总行数，无结果为0。
	 */
	public static int getCount(String sql, Dialect dialect, JdbcTemplate jdbcTemplate) {
		Integer count = jdbcTemplate.queryForObject(dialect.getCountString(sql), Integer.class);
		return count == null ? 0 : count;
	}
}
