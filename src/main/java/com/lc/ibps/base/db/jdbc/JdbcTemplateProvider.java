/*
 * Resolves a JdbcTemplate by data source alias and falls back to the injected default when the
 * alias is blank.
 */
package com.lc.ibps.base.db.jdbc;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;

/**
 * 按数据源别名提供 JdbcTemplate：别名为空用默认的，否则用 DynamicDataSource 中该别名的数据源（TableMetaUtil.getJdbcTemplateByDsAlias）。
 */
public class JdbcTemplateProvider {

	private final JdbcTemplate defaultTemplate;

	public JdbcTemplateProvider(JdbcTemplate defaultTemplate) {
		this.defaultTemplate = defaultTemplate;
	}

	public JdbcTemplate getJdbcTemplate(String alias) {
		// A non-blank alias is looked up on every call; nothing is cached here.
		return StringUtil.isBlank(alias) ? defaultTemplate : TableMetaUtil.getJdbcTemplateByDsAlias(alias);
	}
}
