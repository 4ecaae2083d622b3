package com.lc.ibps.base.db.table.impl.dm;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.column;
import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.ddl;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.table.impl.CatalogTestSupport;
import com.lc.ibps.base.db.table.impl.CatalogTestSupport.Ops;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.*;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 达梦：H2 中的仿字典（oracle-catalog.sql，SYS_CONTEXT 的当前 schema 为 APP）上执行。
 */
class DmTableLayerTest {

	private final DatabaseCommonConfig config = new DatabaseCommonConfig();

	private JdbcTemplate jdbc;

	private Ops ops;

	@BeforeEach
	void setUp() throws Exception {
		jdbc = CatalogTestSupport.catalog("", null, "oracle-catalog.sql", "sql/tenant/h2.sql");
		ops = new Ops("dm", jdbc, config);
	}

	/**
	 * 日期默认值按达梦格式；主键改到新字段时删、加的都是 PK_表名；只删当前 schema 的表。
	 */
	@Test
	void createAndAlterTable() throws Exception {
		Column id = column("T_DEMO", "ID", "varchar", 64, "N", null);
		id.setIsPk("Y");
		Column created = column("T_DEMO", "CREATED", "date", 0, "N", "2024-01-02 10:20:30");
		created.setFormat("yyyy-MM-dd HH:mm:ss");
		created.setComment("创建'时间");
		Column qty = column("T_DEMO", "QTY", "int", 8, "Y", null);
		qty.setIsIndex("Y");
		Table table = new DefaultTable();
		table.setName("T_DEMO");
		table.setColumnList(asList(id, created, qty));
		ops.table.createTable(table);
		Column code = column("T_DEMO", "CODE", "varchar", 32, "N", null);
		code.setIsPk("Y");
		code.setIsPkChange("Y");
		ops.table.updateColumn("T_DEMO", "ID", code);
		ops.table.dropTable("t_other");
		ops.table.dropTable("t_order");
		assertEquals(asList("CREATE TABLE T_DEMO ( ID VARCHAR2(64) , CREATED TIMESTAMP(3) DEFAULT (TO_DATE('2024-01-02 10:20:30',"
				+ "'YYYY-MM-DD HH24:MI:SS')) NOT NULL , QTY NUMBER(8) NULL , CONSTRAINT PK_T_DEMO NOT CLUSTER PRIMARY KEY (ID))",
				"COMMENT ON COLUMN T_DEMO.CREATED IS '创建''时间'", "CREATE INDEX idx_T_DEMO_QTY ON T_DEMO(QTY)",
				"ALTER TABLE T_DEMO DROP CONSTRAINT PK_T_DEMO", "ALTER TABLE T_DEMO RENAME COLUMN ID TO CODE",
				"ALTER TABLE T_DEMO MODIFY(CODE VARCHAR2(32))", "ALTER TABLE T_DEMO ADD CONSTRAINT PK_T_DEMO PRIMARY KEY (CODE)",
				"drop table t_order"), ddl(jdbc));
	}

	/**
	 * 只取当前 schema（不含 OTHER 的表与同名表的字段）；分页 SQL（LIMIT/OFFSET）在 H2 中执行。
	 */
	@Test
	void metaIndexesAndViews() throws Exception {
		Table order = ops.meta.getTableByName("t_order");
		assertEquals("订单|4|CUSTOMER_ID|varchar|64|0|0|Y|N|Y|Y|null|CUSTOMER_ID", order.getComment() + "|" + order.getColumnList().size()
				+ "|" + CatalogTestSupport.describe(order.getColumnList().get(1)));
		assertTrue(ops.meta.isTableExist("t_order"));
		assertFalse(ops.meta.isTableExist("t_other") || ops.meta.isEmpty());
		assertEquals(Map.of("T_CUSTOMER", "T_CUSTOMER"), ops.meta.getTablesByName(asList("t_customer", "t_other")));
		assertEquals(1, ops.meta.findTablesByName(asList("t_customer")).get(0).getColumnList().size());
		var page = (PageList<Table>) ops.meta.getTableModelByName(true, "t_", new DefaultPage(2, 1));
		assertEquals("2|T_CUSTOMER|1", page.getPageResult().getTotalCount() + "|" + page.get(0).getName() + "|" + page.get(0).getColumnList().size());
		assertEquals(Map.of("T_ORDER", asList("ID"), "T_CUSTOMER", asList("ID")), ops.meta.getPKColumns(asList("t_order", "t_customer")));
		assertEquals("[ID]|TIMESTAMP(3)", ops.meta.getPKColumns("t_order") + "|" + ops.meta.getColumnType(order.getColumnList().get(3)));

		Index pk = ops.index.getIndexsByTable("t_order").get(1);
		assertEquals("PK_T_ORDER|[ID]|true|DDL APP.PK_T_ORDER", pk.getIndexName() + "|" + pk.getColumnList() + "|" + pk.isPkIndex() + "|" + pk.getIndexDdl());
		assertEquals("PK_T_ORDER|IDX_ORDER_CA", ops.index.getIndex("t_order", "pk_t_order").getIndexName() + "|"
				+ ops.index.getIndexByFuzzyMatch("order_c").get(0).getIndexName());

		config.setSpecialEnable(true);
		ops.view.createOrRep("v_order", "SELECT ID FROM T_ORDER WHERE NAME = 'a'");
		assertEquals(asList("CREATE OR REPLACE VIEW V_ORDER as (SELECT ID FROM T_ORDER WHERE NAME = 'a')"), ddl(jdbc));
		var views = (PageList<String>) ops.view.getViews(null, new DefaultPage(1, 10));
		assertEquals("[V_ORDER]|1|[V_ORDER]", views + "|" + views.getPageResult().getTotalCount() + "|" + ops.view.getViews("v"));
		assertEquals("QTY", ops.view.getViewsByName("v_", null).get(0).getColumnList().get(0).getName());
	}

	/**
	 * 租户有自己的 schema：元数据取该 schema，DDL 写到该 schema。
	 */
	@Test
	void tenantSchema() throws Exception {
		CatalogTestSupport.PROPS.put("com.lc.db.tenant.enabled", "true");
		jdbc.update("INSERT INTO ibps_saas_tenant_schema VALUES ('dm1', '', 'OTHER', NULL, 'CREATED')");
		TenantContext.setTenant(Map.of("id", "dm1", "code", "t1"));
		try {
			assertEquals("'OTHER'", CurrentSchemaUtil.getSchema(true));
			assertEquals(Map.of("T_OTHER", "T_OTHER"), ops.meta.getTablesByName(""));
			assertEquals("T_OTHER", ops.meta.getTableModelByName(false, null, null).get(0).getName());
			ops.table.dropTable("t_other");
			assertEquals(asList("DROP table OTHER.t_other"), ddl(jdbc));
		} finally {
			TenantContext.setTenant(null);
		}
	}
}
