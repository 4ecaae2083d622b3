/*
 * Holds the list of data source entries bound from configuration. DataSourceYmlUtil converts each
 * entry map into a DataSourceVo.
 */
package com.lc.ibps.base.datasource.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 配置文件中的平台数据源列表（com.lc.db.datasources.yml.data-sources），com.lc.db.datasources.yml.enabled=true 时
 * 代替 conf/dataSource-platform*.xml。每项的键与 XML 的子元素相同（见 DataSourceXmlUtil）。
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.datasources.yml")
public class DataSourcePlatformInfoConfig {

	/**
	 * Starts as an empty list, so with nothing configured the conversion yields an empty list
	 * instead of failing on null.
	 */
	private List<Map<String, Object>> dataSources = new ArrayList<>();

	public List<Map<String, Object>> getDataSources() {
		return dataSources;
	}

	public void setDataSources(List<Map<String, Object>> dataSources) {
		this.dataSources = dataSources;
	}
}
