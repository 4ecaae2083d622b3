/*
 * Converts each configured entry map into a DataSourceVo through the same toVo used for XML, so
 * both sources share key and merge rules.
 */
package com.lc.ibps.base.datasource.config.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;

/**
 * 配置文件中的平台数据源（DataSourcePlatformInfoConfig）转数据源定义，键同 XML（见 DataSourceXmlUtil）。
 */
public class DataSourceYmlUtil {

	public static List<DataSourceVo> toVos(DataSourcePlatformConfig dataSourcePlatformConfig, DataSourcePlatformInfoConfig dataSourcePlatformInfoConfig) {
		List<DataSourceVo> vos = new ArrayList<>();
		// The result follows the configured order, and an empty configuration yields an empty
		// list.
		for (Map<String, Object> props : dataSourcePlatformInfoConfig.getDataSources()) {
			vos.add(DataSourceXmlUtil.toVo(props, dataSourcePlatformConfig));
		}
		return vos;
	}
}
