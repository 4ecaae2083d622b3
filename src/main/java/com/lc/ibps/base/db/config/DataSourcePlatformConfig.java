/*
 * Spring binds the variables entries under this prefix into a map. The map starts empty, so a
 * missing section yields no shared pool settings. The setter replaces the whole map.
 */
package com.lc.ibps.base.db.config;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 平台数据源公共配置（前缀 com.lc.db.datasources.platform）：variables 为各平台数据源共用的连接池属性，
 * 数据源自己的同名属性优先。
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.datasources.platform")
public class DataSourcePlatformConfig {

	private Map<String, Object> variables = new HashMap<>();

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
