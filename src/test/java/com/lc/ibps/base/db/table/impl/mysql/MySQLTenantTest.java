package com.lc.ibps.base.db.table.impl.mysql;

import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.INDEXES;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.JDBC;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.META;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.TABLES;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.VIEWS;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.column;
import static com.lc.ibps.base.db.table.impl.mysql.MySQLFixture.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * 租户开启：schema 隔离的租户（ibps_tenant 库）与表隔离的租户（同库，列表按前缀过滤）；租户记录在平台库 ibps_test。
 */
class MySQLTenantTest {

	private static final String SCHEMA_TENANT = "mysql-op-s", TABLE_TENANT = "mysql-op-t";

	@BeforeEach
	void setUp() throws Exception {
		MySQLFixture.reset();
		for (String sql : StreamUtils.copyToString(new ClassPathResource("sql/tenant/mysql.sql").getInputStream(), StandardCharsets.UTF_8).split(";")) {
			if (!sql.isBlank()) {
				JDBC.execute(sql);
			}
		}
		tearDown();
		JDBC.update("INSERT INTO ibps_saas_tenant VALUES (?, 'ts', 'passed'), (?, 'tt', 'passed')", SCHEMA_TENANT, TABLE_TENANT);
		JDBC.update("INSERT INTO ibps_saas_tenant_schema VALUES (?, 'mysql-test', 'ibps_tenant', NULL, 'CREATED'),"
				+ " (?, 'mysql-test', NULL, NULL, 'CREATED')", SCHEMA_TENANT, TABLE_TENANT);
		MySQLFixture.PROPS.put("com.lc.db.tenant.enabled", "true");
	}

	@AfterEach
	void tearDown() {
		MySQLFixture.reset();
		TenantContext.setTenant(null);
		JDBC.update("DELETE FROM ibps_saas_tenant WHERE id_ IN (?, ?)", SCHEMA_TENANT, TABLE_TENANT);
		JDBC.update("DELETE FROM ibps_saas_tenant_schema WHERE tenant_id_ IN (?, ?)", SCHEMA_TENANT, TABLE_TENANT);
		JDBC.execute("DROP VIEW IF EXISTS ibps_tenant.myten_v");
		MySQLFixture.drop("ibps_tenant.myten_t", "myten_t", "tt_myten", "zz_myten");
	}

	private static int tables(String schema, String name) {
		return JDBC.queryForObject("SELECT COUNT(1) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?", Integer.class,
				schema, name);
	}

	@Test
	void schemaTenantWorksInItsSchema() throws Exception {
		TenantContext.setTenant(Map.of("id", SCHEMA_TENANT, "code", "ts"));
		TABLES.createTable(table("myten_t", "租户表", column("myten_t", "id", "varchar", 64, null, "PN", null),
				column("myten_t", "name_", "varchar", 20, null, "I", null)));
		assertEquals(List.of(1, 0), List.of(tables("ibps_tenant", "myten_t"), tables("ibps_test", "myten_t")));

		assertEquals("租户表", META.getTableByName("myten_t").getComment());
		assertEquals(List.of("id varchar 64/0/0 N Y N Y null id", "name_ varchar 20/0/0 Y N N Y null name_"),
				MySQLFixture.describe(META.getColumnsByTableName("myten_t")));
		assertEquals(List.of("myten_t"), META.getTableModelByName(false, "myten_", null).stream().map(Table::getName).toList());
		assertEquals(List.of("PRIMARY", "idx_myten_t_name_"), INDEXES.getIndexsByTable("myten_t").stream().map(Index::getIndexName).toList());
		INDEXES.rebuildIndex("myten_t", "idx_myten_t_name_");
		assertEquals("myten_t", INDEXES.getIndexByFuzzyMatch("idx_myten_").get(0).getTableName());

		VIEWS.createOrRep("myten_v", "select id from myten_t");
		assertEquals(List.of("myten_v"), VIEWS.getViews("myten_"));
		assertEquals(1, tables("ibps_tenant", "myten_v"));

		TABLES.dropTable("myten_t");
		assertFalse(META.isTableExist("myten_t"));
		assertEquals(0, tables("ibps_tenant", "myten_t"));
	}

	@Test
	void tableTenantListsItsPrefixOnly() throws Exception {
		TenantContext.setTenant(Map.of("id", TABLE_TENANT, "code", "tt"));
		TABLES.createTable(table("tt_myten", null, column("tt_myten", "id", "int", 10, null, "PN", null)));
		TABLES.createTable(table("zz_myten", null, column("zz_myten", "id", "int", 10, null, "PN", null)));
		assertEquals(List.of(1, 1), List.of(tables("ibps_test", "tt_myten"), tables("ibps_test", "zz_myten")));
		assertEquals(List.of("tt_myten"), META.getTableModelByName(false, "myten", null).stream().map(Table::getName).toList());
	}
}
