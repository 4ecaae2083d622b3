package com.lc.ibps.base.db.listener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.config.util.DataSourceYmlUtil;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;

/**
 * 数据源初始化监听器：应用就绪后把平台数据源（com.lc.db.datasources.yml.enabled=true 时取配置，否则取
 * classpath 下第一个存在的 conf/dataSource-platform*.xml）按别名登记到 DynamicDataSource。
 */
public class DataSourceInitListener implements ApplicationListener<ApplicationReadyEvent> {

	private static final Logger logger = LoggerFactory.getLogger(DataSourceInitListener.class);

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		ApplicationContext context = event.getApplicationContext();
		DynamicDataSource dynamicDataSource = context.getBeanProvider(DynamicDataSource.class).getIfAvailable();
		if (dynamicDataSource == null) {
			return;
		}
		Environment env = context.getEnvironment();
		DataSourcePlatformConfig platformConfig = context.getBean(DataSourcePlatformConfig.class);
		List<DataSourceVo> vos;
		if (env.getProperty("com.lc.db.datasources.yml.enabled", Boolean.class, false)) {
			vos = DataSourceYmlUtil.toVos(platformConfig, context.getBean(DataSourcePlatformInfoConfig.class));
		} else {
			String xml = loadXml(env, context.getBean(DataSourceConfig.class).isHikariEnabled());
			vos = xml == null ? new ArrayList<>() : DataSourceXmlUtil.toVos(xml, platformConfig);
		}
		boolean encrypt = "true".equalsIgnoreCase(env.getProperty("db.encrypt", "false"));
		IDataSourceDefService dataSourceDefService = context.getBean(IDataSourceDefService.class);
		for (DataSourceVo vo : vos) {
			if (StringUtil.isBlank(vo.getAlias())) {
				continue;
			}
			if (encrypt) {
				vo.setPassword(EncryptUtil.decrypt(vo.getPassword()));
			}
			dynamicDataSource.addDataSource(vo.getAlias(), dataSourceDefService.createDataSource(vo));
			logger.info("Registered datasource {} of {}", vo.getAlias(), vo.getDriverUrl());
		}
	}

	/**
	 * 从具体到笼统取第一个存在的文件：连接池、数据库类型、环境的组合，最后 conf/dataSource-platform.xml。
	 */
	private String loadXml(Environment env, boolean hikari) {
		String dbType = env.getProperty("db.dbType", "mysql");
		String active = env.getProperty("spring.profiles.active", "dev");
		List<String> paths = new ArrayList<>();
		if (hikari) {
			paths.add(String.format("conf/dataSource-hikari-%s-%s.xml", dbType, active));
			paths.add(String.format("conf/dataSource-platform-hikari-%s.xml", dbType));
			paths.add(String.format("conf/dataSource-platform-hikari-%s.xml", active));
		}
		paths.add(String.format("conf/dataSource-platform-%s-%s.xml", dbType, active));
		if (hikari) {
			paths.add("conf/dataSource-platform-hikari.xml");
		}
		paths.add(String.format("conf/dataSource-platform-%s.xml", dbType));
		paths.add(String.format("conf/dataSource-platform-%s.xml", active));
		paths.add("conf/dataSource-platform.xml");
		for (String path : paths) {
			if (new ClassPathResource(path).exists()) {
				logger.info("Loading datasource xml from {}.", path);
				return FileUtil.readByClassPath(path);
			}
		}
		return null;
	}
}
