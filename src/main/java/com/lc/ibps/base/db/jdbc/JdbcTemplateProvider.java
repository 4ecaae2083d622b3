package com.lc.ibps.base.db.jdbc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.exception.DataSourceException;

/**
 * 按数据源别名提供 JdbcTemplate：别名为空用默认的，否则用 DynamicDataSource 中该别名的数据源（按别名缓存，数据源换了重建）。
 */
public class JdbcTemplateProvider {

	private final JdbcTemplate defaultTemplate;
	private final Map<String, JdbcTemplate> templates = new ConcurrentHashMap<>();

	public JdbcTemplateProvider(JdbcTemplate defaultTemplate) {
		this.defaultTemplate = defaultTemplate;
	}

	public JdbcTemplate getJdbcTemplate(String alias) {
		if (StringUtil.isBlank(alias)) {
			return defaultTemplate;
		}
		DataSource dataSource = DataSourceUtil.getDataSourceByAlias(alias);
		if (dataSource == null) {
			throw new DataSourceException(alias + " 此数据源无效，请检查配置");
		}
		JdbcTemplate template = templates.get(alias);
		if (template == null || template.getDataSource() != dataSource) {
			template = new JdbcTemplate(dataSource);
			templates.put(alias, template);
		}
		return template;
	}
}
