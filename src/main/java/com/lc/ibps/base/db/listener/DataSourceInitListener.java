/*
 * Once the application is ready, builds data source descriptions from YAML properties or from a
 * located XML file and registers each one in the dynamic data source under its alias.
 * Platform-wide pool variables from DataSourcePlatformConfig go to both converters. Passwords are
 * decrypted before creation when db.encrypt is true.
 */
package com.lc.ibps.base.db.listener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.config.util.DataSourceYmlUtil;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.bootstrap.AbstractDatabaseInitializable;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;

/**
 * 数据源初始化监听器：应用就绪后把平台数据源（com.lc.db.datasources.yml.enabled=true 时取配置，否则
 * com.lc.db.datasources.xml.enabled=true 时取 AbstractDatabaseInitializable.loadXml 找到的 conf/dataSource*.xml）
 * 按别名登记到 DynamicDataSource。
 */
public class DataSourceInitListener implements ApplicationListener<ApplicationReadyEvent> {

	private static final Logger logger = LoggerFactory.getLogger(DataSourceInitListener.class);

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		ApplicationContext context = event.getApplicationContext();
		DynamicDataSource dynamicDataSource = context.getBeanProvider(DynamicDataSource.class).getIfAvailable();
		// Without a DynamicDataSource bean there is nowhere to register, so the listener does
		// nothing.
		if (dynamicDataSource == null) {
			return;
		}
		Environment env = context.getEnvironment();
		DataSourcePlatformConfig platformConfig = context.getBean(DataSourcePlatformConfig.class);
		List<DataSourceVo> vos = new ArrayList<>();
		// YAML wins when it is enabled. XML is consulted only otherwise and defaults to on, so
		// with neither property set the XML path is taken.
		if (env.getProperty("com.lc.db.datasources.yml.enabled", Boolean.class, false)) {
			vos = DataSourceYmlUtil.toVos(platformConfig, context.getBean(DataSourcePlatformInfoConfig.class));
		} else if (env.getProperty("com.lc.db.datasources.xml.enabled", Boolean.class, true)) {
			// The pool name selects the XML variant that loadXml looks for; it is an empty string
			// when Hikari is off.
			String cp = context.getBean(DataSourceConfig.class).isHikariEnabled() ? "hikari" : "";
			String xml = AbstractDatabaseInitializable.loadXml(cp, env.getProperty("db.dbType", "mysql"), env.getProperty("spring.profiles.active", "dev"));
			// A blank result leaves the list empty, so no data source gets registered.
			if (StringUtil.isNotBlank(xml)) {
				vos = DataSourceXmlUtil.toVos(xml, platformConfig);
			}
		}
		// The check is case-insensitive, so TRUE also enables decryption; any other value keeps
		// the passwords as configured.
		boolean encrypt = "true".equalsIgnoreCase(env.getProperty("db.encrypt", "false"));
		IDataSourceDefService dataSourceDefService = context.getBean(IDataSourceDefService.class);
		for (DataSourceVo vo : vos) {
			// Entries without an alias could not be addressed through the dynamic data source, so
			// they are skipped.
			if (StringUtil.isBlank(vo.getAlias())) {
				continue;
			}
			if (encrypt) {
				// The decrypted password is written back onto the description before the data
				// source is created from it.
				vo.setPassword(EncryptUtil.decrypt(vo.getPassword()));
			}
			dynamicDataSource.addDataSource(vo.getAlias(), dataSourceDefService.createDataSource(vo));
			logger.info("Registered datasource {} of {}", vo.getAlias(), vo.getDriverUrl());
		}
	}
}
