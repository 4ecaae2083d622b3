package com.lc.ibps.base.db.table.impl.postgre;

import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.INDEX;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.JDBC;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.META;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.P;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.PROPS;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.TABLE;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.VIEW;
import static com.lc.ibps.base.db.table.impl.postgre.PgFixture.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * 租户开启时：schema 型租户（ibps_tenant）的 DDL 与列表落在该 schema；table 型租户留在 public，表列表按前缀过滤。
 */
class PostgreTenantTest {

	@BeforeEach
	void setUp() {
		PgFixture.reset();
		new ResourceDatabasePopulator(new ClassPathResource("sql/tenant/postgres.sql")).execute(JDBC.getDataSource());
		for (String[] tenant : new String[][] { { P + "s", "ibps_tenant" }, { P + "t", null } }) {
			JDBC.update("insert into ibps_saas_tenant (id_, code_, status_) values (?, ?, 'passed')", tenant[0], tenant[0]);
			JDBC.update("insert into ibps_saas_tenant_schema (tenant_id_, provider_id_, schema_, schema_status_) values (?, 'pgtest', ?, 'CREATED')",
					tenant[0], tenant[1]);
		}
		PROPS.put("com.lc.db.tenant.enabled", "true");
	}

	@AfterEach
	void tearDown() {
		PgFixture.reset();
		JDBC.update("delete from ibps_saas_tenant_schema where tenant_id_ like ?", P + "%");
		JDBC.update("delete from ibps_saas_tenant where id_ like ?", P + "%");
		PgFixture.dropAll();
	}

	private static void create(String name) throws Exception {
		Column id = column(name, "id", "varchar", 20, null, "N", null);
		id.setIsPk("Y");
		Column code = column(name, "code", "varchar", 20, "x", "N", "code");
		code.setIsIndex("Y");
		Table table = new DefaultTable();
		table.setName(name);
		table.setComment("tenant table");
		table.setColumnList(List.of(id, code));
		TABLE.createTable(table);
	}

	private static List<String> where(String name) {
		return JDBC.queryForList("select schemaname from pg_tables where tablename = ? union all select schemaname from pg_views where viewname = ?",
				String.class, name, name);
	}

	@Test
	void schemaTenantWorksInItsSchema() throws Exception {
		TenantContext.setTenant(Map.of("id", P + "s", "code", P + "s"));
		String name = P + "s_a";
		// 同名表也在 public（schema 型租户的常态）
		JDBC.batchUpdate("CREATE TABLE public." + name + " (ID INT, CODE INT PRIMARY KEY)", "COMMENT ON TABLE public." + name + " IS 'public'",
				"COMMENT ON COLUMN public." + name + ".CODE IS 'public code'");
		create(name);
		TABLE.addColumn(name, column(name, "n", "number", 8, "1", "Y", null));
		VIEW.createOrRep(P + "s_v", "select id from " + name);
		assertEquals(List.of("ibps_tenant", "public"), where(name).stream().sorted().toList());
		assertEquals(List.of("ibps_tenant"), where(P + "s_v"));
		assertTrue(META.isTableExist(name));
		assertFalse(META.isEmpty());
		Table table = META.getTableByName(name);
		assertEquals("tenant table", table.getComment());
		assertEquals(List.of("id varchar 20/0/0 N Y N Y id", "code varchar 20/0/0 N N N Y code", "n number 0/8/2 Y N N N n"),
				PgFixture.describe(table.getColumnList()));
		List<Table> listed = META.getTableModelByName(P);
		assertEquals(List.of(name), listed.stream().map(Table::getName).toList());
		assertEquals(PgFixture.describe(table.getColumnList()), PgFixture.describe(listed.get(0).getColumnList()));
		assertEquals(List.of("id"), META.getPKColumns(name));
		assertEquals(2, INDEX.getIndexsByTable(name).size());
		assertEquals(List.of(P + "s_v"), VIEW.getViews(P));
		JDBC.execute("drop view ibps_tenant." + P + "s_v");
		TABLE.dropTable(name);
		assertEquals(List.of("public"), where(name));
	}

	@Test
	void tableTenantListsItsTablesOnly() throws Exception {
		TenantContext.setTenant(Map.of("id", P + "t", "code", P + "t"));
		create(P + "t_a");
		create(P + "z_a");
		VIEW.createOrRep(P + "t_v", "select id from " + P + "t_a");
		assertEquals(List.of("public"), where(P + "t_a"));
		PageList<Table> page = (PageList<Table>) META.getTableModelByName(true, P, new DefaultPage(1, 10));
		assertEquals(1, page.getPageResult().getTotalCount());
		assertEquals(P + "t_a", page.get(0).getName());
		assertEquals(2, page.get(0).getColumnList().size());
		assertEquals(List.of(P + "t_v"), VIEW.getViews(P));
		assertEquals(List.of(P + "t_v"), VIEW.getViews(P, new DefaultPage(1, 10)));
	}
}
