/*
 * Runs the dialect's count SQL through the given JdbcTemplate with the caller's positional args,
 * and turns a null single-value result into 0.
 */
package com.lc.ibps.base.db.mybatis.support;

import com.lc.ibps.base.db.mybatis.Dialect;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 分页辅助。
 */
public class SQLHelp {

	/**
	 * 按方言的计数SQL统计未分页SQL的总行数，无结果为0；args 为SQL中 ? 的参数。
	 */
	public static int getCount(String sql, Dialect dialect, JdbcTemplate jdbcTemplate, Object... args) {
		Integer count = jdbcTemplate.queryForObject(dialect.getCountString(sql), Integer.class, args);
		return count == null ? 0 : count;
	}
}
