package com.lc.ibps.base.datasource.config;

import javax.sql.DataSource;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/**
 * 数据源定义服务：按定义创建连接池。
 */
public interface IDataSourceDefService {

	/**
	 * 按定义创建连接池（Druid 或 Hikari，见 DataSourceConfig）；连接在首次使用时才建立。
	 */
	DataSource createDataSource(DataSourceVo vo);
}
