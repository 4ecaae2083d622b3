/*
 * Runs the startup initializers by hand with tenancy on, against tenant schema rows seeded before
 * each test. It covers four things: which schemas and tenants count for this application, the
 * lookup order of the platform data source XML on the classpath, reading the platform source from
 * settings with an encrypted password, and the creation or upgrade of the tenant tables. Several
 * tests change shared beans or flags and restore them in finally blocks, because the Spring
 * context is reused across tests.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.util.ReflectionTestUtils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.BackendApplication;
import com.lc.ibps.base.core.bootstrap.InitializableRunner;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.ITableMeta;

import cn.hutool.crypto.SecureUtil;

/**
 * 启动初始化器，租户开启（MariaDB；子类 PostgreSQL）：平台数据源的查找与密码解密、本应用租户 schema 的读取、
 * 租户表的创建与各租户 schema 的补齐。
 */
@SpringBootTest(classes = BackendApplication.class, properties = { "db.host=${test.db.host:127.0.0.1}",
		"spring.application.name=bootstrap-test", "com.lc.db.tenant.enabled=true" })
class DatabaseInitializableTest {

	// A 16-byte key, so the password is encrypted with AES-128.
	private static final String KEY = "0123456789abcdef";
	private static final String INSERT = "insert into ibps_saas_tenant_schema (tenant_id_, provider_id_, schema_, ds_alias_, schema_status_) values (?, ?, ?, ?, ?)";

	/** 初始化器由测试直接执行，不在启动时执行 */
	@MockBean
	InitializableRunner initializableRunner;
	@Autowired
	ApplicationContext context;
	@Autowired
	JdbcTemplate jdbcTemplate;
	@Autowired
	ITableMeta tableMeta;
	@Autowired
	DatabaseInitializable databaseInitializable;
	@Autowired
	DatabaseUpgradeInitializable upgrade;
	@Autowired
	DataSourceConfig dataSourceConfig;
	@Autowired
	DataSourcePlatformInfoConfig platformInfoConfig;

	String dbType;
	String url;

	@BeforeEach
	void setUp() {
		// AppUtil reads properties through a static context, so it is given this test context
		// before any lookup.
		new AppUtil().setApplicationContext(context);
		dbType = AppUtil.getProperty("db.dbType", "mysql");
		url = AppUtil.getProperty("spring.datasource.url", "");
		// The script runs before each test because createsTenantTablesOnEmptyDatabase drops the
		// tables. Only bt- rows are then cleared, so other data stays.
		new ResourceDatabasePopulator(new ClassPathResource("sql/tenant/" + dbType + ".sql")).execute(jdbcTemplate.getDataSource());
		jdbcTemplate.update("delete from ibps_saas_tenant_schema where tenant_id_ like 'bt-%'");
		// Only bt-1 is expected to count. bt-2 is still CREATING, bt-3 belongs to another
		// provider, and bt-4 and bt-5 give no schema name.
		jdbcTemplate.update(INSERT, "bt-1", "bootstrap-test", "ibps_tenant", null, "CREATED");
		jdbcTemplate.update(INSERT, "bt-2", "bootstrap-test", "other", null, "CREATING");
		jdbcTemplate.update(INSERT, "bt-3", "other-app", "other", null, "CREATED");
		jdbcTemplate.update(INSERT, "bt-4", "bootstrap-test", "", null, "CREATED");
		jdbcTemplate.update(INSERT, "bt-5", "bootstrap-test", null, "ds5", "CREATED");
	}

	@Test
	void loadsCreatedSchemasAndTenantsOfThisApplication() {
		// loadSchemas yields one entry with the value ibps_tenant, and loadTenantIds yields bt-1
		// alone.
		assertEquals(List.of("=ibps_tenant"), str(upgrade.loadSchemas()));
		assertEquals(List.of("bt-1=bt-1"), str(upgrade.loadTenantIds()));
	}

	@Test
	void findsPlatformXmlInLookupOrder() throws Exception {
		// Profile-specific file names are built from the active profile, defaulting to dev.
		String active = AppUtil.getProperty("spring.profiles.active", "dev");
		String good = xml(), bad = "not xml";
		// The profile-specific file is valid and the database-type file is not, so success shows
		// the more specific name is read first.
		assertEquals(List.of("=ibps_tenant"), str(withConf(Map.of("dataSource-platform-" + dbType + "-" + active + ".xml", good,
				"dataSource-platform-" + dbType + ".xml", bad))));
		// With only the generic file present, the lookup falls back to it.
		assertEquals(List.of("=ibps_tenant"), str(withConf(Map.of("dataSource-platform.xml", good))));
		// With Hikari enabled the lookup uses the hikari file names. Only the dev-profile hikari
		// file is valid here.
		dataSourceConfig.getHikari().setEnabled(true);
		try {
			assertEquals(List.of("=ibps_tenant"), str(withConf(Map.of("dataSource-hikari-" + dbType + "-" + active + ".xml", good,
					"dataSource-platform-hikari-" + dbType + ".xml", bad, "dataSource-platform.xml", bad))));
			// With no files at all, loading fails and the message names
			// conf/dataSource-platform.xml.
			BaseException e = assertThrows(BaseException.class, () -> withConf(Map.of()));
			assertEquals(String.format(StateEnum.ERROR_EXIST_DATASOURCE_XML.getText(), "conf/dataSource-platform.xml"), e.getMessage());
		} finally {
			dataSourceConfig.getHikari().setEnabled(false);
		}
		// xml、yml 都关闭时没有平台数据源
		ReflectionTestUtils.setField(upgrade, "xmlEnabled", false);
		try {
			assertEquals(List.of(), str(upgrade.loadSchemas()));
		} finally {
			ReflectionTestUtils.setField(upgrade, "xmlEnabled", true);
		}
	}

	@Test
	void findsPlatformDataSourceInSettingsAndDecryptsPassword() {
		// Encrypts the password ibps with the same key that db.encrypt-key supplies below.
		String password = SecureUtil.aes(KEY.getBytes()).encryptBase64("ibps");
		// Supplies the platform source through settings instead of XML, with the encrypted
		// password.
		platformInfoConfig.setDataSources(List.of(Map.of("alias", "platform", "default", "true", "url", url, "username", "ibps", "password", password)));
		// addFirst gives these properties precedence over every other property source.
		MapPropertySource encrypt = new MapPropertySource("encrypt", Map.of("db.encrypt", "true", "db.encrypt-key", KEY));
		((ConfigurableEnvironment) context.getEnvironment()).getPropertySources().addFirst(encrypt);
		// The settings source is read only while ymlEnabled is true.
		ReflectionTestUtils.setField(upgrade, "ymlEnabled", true);
		try {
			assertEquals(List.of("=ibps_tenant"), str(upgrade.loadSchemas()));
		} finally {
			ReflectionTestUtils.setField(upgrade, "ymlEnabled", false);
			((ConfigurableEnvironment) context.getEnvironment()).getPropertySources().remove("encrypt");
		}
	}

	@Test
	void createsTenantTablesOnEmptyDatabase() {
		// The schema table is dropped before the tenant table.
		jdbcTemplate.execute("drop table ibps_saas_tenant_schema");
		jdbcTemplate.execute("drop table ibps_saas_tenant");
		databaseInitializable.initialize();
		assertTrue(tableMeta.isTableExist("ibps_saas_tenant_schema") && tableMeta.isTableExist("ibps_saas_tenant"));
	}

	@Test
	void upgradeBringsCreatedTenantSchemaUpToTheSame() {
		// Drops the tables inside bt-1's schema so the upgrade has to recreate them there.
		jdbcTemplate.execute("drop table if exists ibps_tenant.ibps_saas_tenant_schema");
		jdbcTemplate.execute("drop table if exists ibps_tenant.ibps_saas_tenant");
		upgrade.initialize();
		// The recreated tables in ibps_tenant are empty; only their existence is copied, not the
		// platform rows.
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from ibps_tenant.ibps_saas_tenant_schema", Integer.class));
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from ibps_tenant.ibps_saas_tenant", Integer.class));
		// 连接切回平台 schema
		assertEquals(5, jdbcTemplate.queryForObject("select count(*) from ibps_saas_tenant_schema where tenant_id_ like 'bt-%'", Integer.class));
	}

	// Minimal platform data source XML pointing at the test database with the ibps account.
	private String xml() {
		return "<dataSources><dataSource><alias>platform</alias><default>true</default><url>" + url
				+ "</url><username>ibps</username><password>ibps</password></dataSource></dataSources>";
	}

	/** 类路径上 conf/dataSource*.xml 只有给定的这些时读取租户 schema（文件由线程上下文类加载器读取） */
	private OperatorParamter[] withConf(Map<String, String> files) throws Exception {
		// The files go in a conf folder under a new temporary directory. That directory's parent
		// is the classpath root, so a resource name such as conf/dataSource-platform.xml resolves
		// inside it.
		Path dir = Files.createDirectories(Files.createTempDirectory("conf").resolve("conf"));
		for (Map.Entry<String, String> file : files.entrySet()) {
			Files.writeString(dir.resolve(file.getKey()), file.getValue());
		}
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// getResource skips the parent loader for conf/dataSource names, so only the files written
		// here are visible. Every other resource still resolves normally.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { dir.getParent().toUri().toURL() }, loader) {
			@Override
			public URL getResource(String name) {
				return name.startsWith("conf/dataSource") ? findResource(name) : super.getResource(name);
			}
		});
		try {
			return upgrade.loadSchemas();
		} finally {
			// The original loader is restored even if loading throws, so later code on this thread
			// is unaffected.
			thread.setContextClassLoader(loader);
		}
	}

	private static List<String> str(OperatorParamter[] paramters) {
		// Turns each parameter into key=value text for list comparison.
		return Arrays.stream(paramters).map(p -> p.getKey() + "=" + p.getValue()).toList();
	}
}
