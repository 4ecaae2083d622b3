/*
 * Runs the table, metadata, index and view operators for dbType dm against an H2 database loaded
 * with a fake Oracle-style dictionary. Most checks compare the DDL text that ops.ddl() returns,
 * not changes to real tables. tableMeta, indexOperator and viewOperator reuse the shared catalog
 * checks. tenantSchema registers a tenant and checks that metadata reads and DDL both go to that
 * tenant's schema.
 */
package com.lc.ibps.base.db.table.impl.dm;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.saas.context.TenantContext;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 达梦：H2 中的仿字典（oracle-catalog.sql，SYS_CONTEXT 的当前 schema 为 APP）上执行。
 */
class DmTableLayerTest {

	/**
	 * The catalog gets no extra URL settings and no query rewriter. It loads the Oracle-style
	 * dictionary script and then the tenant script, and tenantSchema later inserts into the
	 * ibps_saas_tenant_schema table.
	 */
	private final Ops ops = new Ops("dm", catalog("", null, "oracle-catalog.sql", "sql/tenant/h2.sql"));

	/** 日期默认值按方言；主键变更删、加的都是 PK_表名；外键字段取消索引时不删索引；只删当前 schema 的表 */
	@Test
	void tableOperator() throws Exception {
		ops.table.createTable(table("T_DEMO", null, col("T_DEMO", "ID|varchar|64|N||P"), col("T_DEMO", "CREATED|date|0|N|2024-01-02 10:20:30||创建'时间"),
				col("T_DEMO", "QTY|int|8|Y||I")));
		// ID is the key and becomes CODE with flags Pp. This records, in order, the drop of
		// PK_T_DEMO, the rename, the type change, and the re-add of PK_T_DEMO on CODE.
		ops.table.updateColumn("T_DEMO", "ID", col("T_DEMO", "CODE|varchar|32|N||Pp"));
		ops.table.updateColumn("T_DEMO", "QTY", col("T_DEMO", "QTY|int|8|Y||Fi"));
		// t_other is not in the current schema APP, so no statement is recorded for it. Only the
		// drop of t_order appears below.
		ops.table.dropTable("t_other");
		ops.table.dropTable("t_order");
		assertEquals("""
				CREATE TABLE T_DEMO ( ID VARCHAR2(64) , CREATED TIMESTAMP(3) DEFAULT (TO_DATE('2024-01-02 10:20:30','YYYY-MM-DD HH24:MI:SS'))\
				 NOT NULL , QTY NUMBER(8) NULL , CONSTRAINT PK_T_DEMO NOT CLUSTER PRIMARY KEY (ID))
				COMMENT ON COLUMN T_DEMO.CREATED IS '创建''时间'
				CREATE INDEX idx_T_DEMO_QTY ON T_DEMO(QTY)
				ALTER TABLE T_DEMO DROP CONSTRAINT PK_T_DEMO
				ALTER TABLE T_DEMO RENAME COLUMN ID TO CODE
				ALTER TABLE T_DEMO MODIFY(CODE VARCHAR2(32))
				ALTER TABLE T_DEMO ADD CONSTRAINT PK_T_DEMO PRIMARY KEY (CODE)
				ALTER TABLE T_DEMO MODIFY(QTY NUMBER(8) NULL )
				drop table t_order""", ops.ddl());
	}

	@Test
	void tableMeta() {
		readsCatalogTables(ops.meta);
	}

	@Test
	void indexOperator() throws Exception {
		readsCatalogIndexes(ops.index, "DDL APP.");
	}

	@Test
	void viewOperator() throws Exception {
		ops.config.setSpecialEnable(true);
		ops.view.createOrRep("v_order", "SELECT ID FROM T_ORDER WHERE NAME = 'a'");
		assertEquals("CREATE OR REPLACE VIEW V_ORDER as (SELECT ID FROM T_ORDER WHERE NAME = 'a')", ops.ddl());
		readsCatalogViews(ops.view);
	}

	/** 租户的 schema：元数据取自它，DDL 写到它 */
	@Test
	void tenantSchema() throws Exception {
		// Tenant mode is switched on through the shared property map before the tenant row is
		// written and the tenant is set.
		PROPS.put("com.lc.db.tenant.enabled", "true");
		// The row pairs dm1 with OTHER, and the assertions below then treat OTHER as the schema of
		// tenant dm1.
		ops.jdbc.update("INSERT INTO ibps_saas_tenant_schema VALUES ('dm1', '', 'OTHER', NULL, 'CREATED')");
		TenantContext.setTenant(Map.of("id", "dm1", "code", "t1"));
		try {
			// T_OTHER is the only table in OTHER. It has no comment, so its name is also the map
			// value.
			assertEquals(Map.of("T_OTHER", "T_OTHER"), ops.meta.getTablesByName(""));
			assertEquals("T_OTHER", ops.meta.getTableModelByName(false, null, null).get(0).getName());
			// T_ORDER is not looked up in OTHER, so its index list is empty.
			assertEquals(List.of(), ops.index.getIndexsByTable("t_order"));
			ops.table.dropTable("t_other");
			assertEquals("DROP table OTHER.t_other", ops.ddl());
		} finally {
			// Clearing the tenant in finally stops later tests from running as dm1 when an
			// assertion above fails.
			TenantContext.setTenant(null);
		}
	}
}
