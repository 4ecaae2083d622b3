/*
 * Checks the DB2 dialect of the table layer without a server. Ops is built over stub(rows): each
 * test first fills rows with canned results keyed by SQL fragments, then calls the operators. It
 * compares the recorded statements, with bind values in brackets, and the objects read back
 * against literal text. When nothing is primed, reads find no rows, as the first assertions of
 * tableMeta and indexOperator show.
 */
package com.lc.ibps.base.db.table.impl.db2;

import static com.lc.ibps.base.db.table.impl.CatalogTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.*;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.*;

import org.junit.jupiter.api.Test;

/**
 * DB2：没有服务器，检查替身上发出的 SQL 与读出的结果。
 */
class DB2TableLayerTest {

	/**
	 * Header of the canned SYSCAT.COLUMNS results; the data rows follow it in these columns.
	 */
	private static final String COLUMNS = "TABLE_NAME,NAME,TYPENAME,LENGTH,PRECISION,SCALE,DATA_DEFAULT,NULLABLE,DESCRIPTION,IS_PK,IS_FK,IS_IDX";

	/**
	 * Base table-list query, reused to build the expected count and paged SQL.
	 */
	private static final String TABLES = "SELECT TABNAME TABLE_NAME, COALESCE(NULLIF(REMARKS, ''), TABNAME) COMMENTS FROM SYSCAT.TABLES"
			+ " WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA";

	private final Map<String, String> rows = new LinkedHashMap<>();

	/**
	 * Built over rows, so entries put during a test affect the queries that follow.
	 */
	private final Ops ops = new Ops("db2", stub(rows));

	/**
	 * 可空字段不写 NULL；改字段拆为 SET DATA TYPE、SET DEFAULT、SET NOT NULL，每个字段改后重组表，有主键时先删。
	 */
	@Test
	void tableOperator() throws Exception {
		ops.table.createTable(table("T_DEMO", "演示", col("T_DEMO", "ID|varchar|64|N||P"), col("T_DEMO", "NAME|varchar|100|Y|a'b||名称"),
				col("T_DEMO", "AMOUNT|number|10,2|N|0"), col("T_DEMO", "CREATED|date|0|Y|2024-01-01 00:00:00"), col("T_DEMO", "CUSTOMER_ID|varchar|64|Y||I")));
		ops.table.addColumn("T_DEMO", col("T_DEMO", "REMARK|clob|0|Y||I|备注"));
		ops.table.addColumnBatch("T_DEMO", asList(col("T_DEMO", "QTY|int|8|N|1"), col("T_DEMO", "CODE|other|0|Y")));
		ops.table.updateColumn("T_DEMO", "NAME", col("T_DEMO", "TITLE|varchar|200|N|x|i|标题"));
		// Primes the primary-key lookup with ID, so making CODE the key first drops the existing
		// key, as the expected SQL shows.
		rows.put("SYSCAT.TABCONST", "TABLE_NAME,COLUMN_NAME;T_DEMO,ID");
		ops.table.updateColumnBatch("T_DEMO", asList("CODE", "MEMO"), asList(col("T_DEMO", "CODE|varchar|32|N||Pp"), col("T_DEMO", "MEMO|clob|0|Y||U")));
		ops.table.updateTableComment("T_DEMO", "it's");
		ops.table.addForeignKey("T_MAIN", "W_ORDER", "ID", "MAIN_ID");
		ops.table.dropForeignKey("W_ORDER", "FK_ORDER");
		// No row is primed for the existence check, so T_GONE is not dropped; after COUNT 1 is
		// primed, T_DEMO is.
		ops.table.dropTable("T_GONE");
		rows.put("SYSCAT.TABLES", "COUNT;1");
		ops.table.dropTable("T_DEMO");
		// Each altered column is followed by a REORG call; a clob column gets no NOT NULL, and
		// quotes in defaults and comments are doubled.
		assertEquals("""
				CREATE TABLE T_DEMO (ID VARCHAR(64) NOT NULL ,NAME VARCHAR(100) DEFAULT 'a''b' ,AMOUNT DECIMAL(12,2) DEFAULT 0 NOT NULL ,\
				CREATED TIMESTAMP DEFAULT '2024-01-01 00:00:00',CUSTOMER_ID VARCHAR(64),CONSTRAINT PK_T_DEMO PRIMARY KEY (ID))
				COMMENT ON TABLE T_DEMO IS '演示'
				COMMENT ON COLUMN T_DEMO.NAME IS '名称'
				CREATE INDEX idx_T_DEMO_CUSTOMER_ID ON T_DEMO(CUSTOMER_ID)
				ALTER TABLE T_DEMO ADD COLUMN REMARK CLOB
				CREATE INDEX idx_T_DEMO_REMARK ON T_DEMO(REMARK)
				COMMENT ON COLUMN T_DEMO.REMARK IS '备注'
				ALTER TABLE T_DEMO ADD COLUMN QTY BIGINT DEFAULT 1 NOT NULL
				ALTER TABLE T_DEMO ADD COLUMN CODE VARCHAR(200)
				ALTER TABLE T_DEMO RENAME COLUMN NAME TO TITLE
				ALTER TABLE T_DEMO ALTER COLUMN TITLE SET DATA TYPE VARCHAR(200)
				ALTER TABLE T_DEMO ALTER COLUMN TITLE SET DEFAULT 'x'
				ALTER TABLE T_DEMO ALTER COLUMN TITLE SET NOT NULL
				COMMENT ON COLUMN T_DEMO.TITLE IS '标题'
				DROP INDEX idx_T_DEMO_TITLE
				CALL SYSPROC.ADMIN_CMD('REORG TABLE T_DEMO')
				SELECT K.TABNAME TABLE_NAME, K.COLNAME COLUMN_NAME FROM SYSCAT.TABCONST T JOIN SYSCAT.KEYCOLUSE K ON K.TABSCHEMA = T.TABSCHEMA\
				 AND K.TABNAME = T.TABNAME AND K.CONSTNAME = T.CONSTNAME WHERE T.TYPE = 'P' AND T.TABSCHEMA = CURRENT SCHEMA\
				 AND T.TABNAME = ? ORDER BY K.COLSEQ [T_DEMO]
				ALTER TABLE T_DEMO DROP PRIMARY KEY
				ALTER TABLE T_DEMO ALTER COLUMN CODE SET DATA TYPE VARCHAR(32)
				ALTER TABLE T_DEMO ALTER COLUMN CODE SET NOT NULL
				ALTER TABLE T_DEMO ADD CONSTRAINT PK_T_DEMO PRIMARY KEY (CODE)
				CALL SYSPROC.ADMIN_CMD('REORG TABLE T_DEMO')
				ALTER TABLE T_DEMO ALTER COLUMN MEMO SET DATA TYPE CLOB
				CALL SYSPROC.ADMIN_CMD('REORG TABLE T_DEMO')
				COMMENT ON TABLE T_DEMO IS 'it''s'
				ALTER TABLE W_ORDER ADD CONSTRAINT FK_ORDER FOREIGN KEY (MAIN_ID) REFERENCES T_MAIN (ID) ON DELETE CASCADE
				ALTER TABLE W_ORDER DROP CONSTRAINT FK_ORDER
				SELECT COUNT(1) FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME = ? [T_GONE]
				SELECT COUNT(1) FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME = ? [T_DEMO]
				DROP TABLE T_DEMO""", ops.sqls(""));
	}

	@Test
	void tableMeta() {
		assertTrue(ops.meta.isEmpty());
		assertFalse(ops.meta.isTableExist("t_demo"));
		// The count over the wrapped query returns 7, so size 5 gives two pages.
		rows.put("select count(1) from (", "COUNT;7");
		rows.put("COUNT(1) FROM SYSCAT.TABLES", "COUNT;1");
		rows.put("FROM SYSCAT.TABLES", "TABLE_NAME,COMMENTS;T_DEMO,演示;T_OTHER,T_OTHER");
		rows.put("FROM SYSCAT.COLUMNS", COLUMNS + ";T_DEMO,ID,VARCHAR,64,64,0,,N,ID,1,0,1;T_DEMO,AMOUNT,DECIMAL,12,12,2,0,N,金额,0,0,0"
				+ ";T_DEMO,MAIN_ID,BIGINT,8,8,0,,Y,MAIN_ID,0,1,1;T_DEMO,CREATED,TIMESTAMP,10,10,6,,Y,CREATED,0,0,0"
				+ ";T_OTHER,REMARK,CLOB,1048576,1048576,0,,Y,REMARK,0,0,0");
		rows.put("SYSCAT.TABCONST", "TABLE_NAME,COLUMN_NAME;T_DEMO,ID;T_DEMO,CODE;T_OTHER,ID");
		// Page 2 of size 5 becomes OFFSET 5 ROWS FETCH NEXT 5; the filter is upper-cased and
		// wrapped in %, and its quote stays inside the bind value.
		List<Table> page = ops.meta.getTableModelByName(false, "de'mo", new DefaultPage(2, 5));
		assertEquals("7|2|T_DEMO|演示|0\nT_OTHER|T_OTHER|0", total(page) + "|" + ((PageList<Table>) page).getPageResult().getTotalPages() + "|"
				+ describe(page));
		String sql = TABLES + " AND TABNAME LIKE ?";
		assertEquals("SELECT COUNT(1) FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA\n"
				+ "SELECT COUNT(1) FROM SYSCAT.TABLES WHERE TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME = ? [T_DEMO]\n"
				+ "select count(1) from (" + sql + ") tmp_count [%DE'MO%]\n" + sql + " OFFSET 5 ROWS FETCH NEXT 5 ROWS ONLY [%DE'MO%]", ops.sqls(""));

		// Lower-case names are upper-cased before binding.
		Table table = ops.meta.getTableByName("t_demo");
		assertEquals("{T_DEMO=演示, T_OTHER=T_OTHER}", ops.meta.getTablesByName("t_").toString());
		ops.meta.getTablesByName(asList("t_demo", "t_other"));
		ops.meta.getPKColumns("t_demo");
		// Primary-key columns are grouped by table and kept in key order.
		assertEquals(Map.of("T_DEMO", asList("ID", "CODE"), "T_OTHER", asList("ID")), ops.meta.getPKColumns(asList("t_demo", "t_other")));
		assertEquals("""
				TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME = ? [T_DEMO]
				C.TABSCHEMA = CURRENT SCHEMA AND C.TABNAME = ? ORDER BY C.COLNO [T_DEMO]
				TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME LIKE ? [%T_%]
				TYPE = 'T' AND TABSCHEMA = CURRENT SCHEMA AND TABNAME IN (?,?) [T_DEMO, T_OTHER]
				T.TYPE = 'P' AND T.TABSCHEMA = CURRENT SCHEMA AND T.TABNAME = ? ORDER BY K.COLSEQ [T_DEMO]
				T.TYPE = 'P' AND T.TABSCHEMA = CURRENT SCHEMA AND T.TABNAME IN (?,?) ORDER BY K.TABNAME, K.COLSEQ [T_DEMO, T_OTHER]""",
				ops.sqls(" WHERE "));
		// The single-table read keeps every canned column row, REMARK included, giving five. Types
		// are mapped as shown: DECIMAL(12,2) reads back as number with integer length 10 and 2
		// decimals, and BIGINT as int with length 19.
		assertEquals("""
				T_DEMO|演示|5
				ID|varchar|64|0|0|N|Y|N|Y|null|ID
				AMOUNT|number|0|10|2|N|N|N|N|0|金额
				MAIN_ID|int|0|19|0|Y|N|Y|Y|null|MAIN_ID
				CREATED|date|0|0|0|Y|N|N|N|null|CREATED
				REMARK|clob|0|0|0|Y|N|N|N|null|REMARK""", describe(List.of(table, table.getColumnList())));
		assertFalse(ops.meta.isEmpty());
		assertTrue(ops.meta.isTableExist("t_demo"));
		// Reading several tables splits the same rows by TABLE_NAME, giving four and one.
		assertEquals("T_DEMO|演示|4\nT_OTHER|T_OTHER|1", describe(ops.meta.findTablesByName(asList("t_demo", "t_other"))));
		assertEquals(4, ops.meta.getTableModelByName("t_demo").get(0).getColumnList().size());
	}

	/** UNIQUERULE P 为主键索引 */
	@Test
	void indexOperator() throws Exception {
		ops.index.createIndex(index("T_DEMO", "UQ_DEMO_CODE", "UNIQUE", "CODE", "TENANT_ID"));
		ops.index.dropIndex("T_DEMO", "UQ_DEMO_CODE");
		ops.index.rebuildIndex("T_DEMO", "UQ_DEMO_CODE");
		assertEquals("""
				CREATE UNIQUE INDEX UQ_DEMO_CODE ON T_DEMO(CODE,TENANT_ID)
				DROP INDEX UQ_DEMO_CODE
				CALL SYSPROC.ADMIN_CMD('REORG INDEXES ALL FOR TABLE T_DEMO')""", ops.ddl());
		// Nothing is primed yet, so the lookup finds no index.
		assertNull(ops.index.getIndex("t_demo", "idx_a"));
		// The two IDX_A rows, one per column, merge into a single index with columns [A, B];
		// UNIQUERULE P marks PK_T_DEMO as the primary-key index.
		rows.put("I.UNIQUERULE", "TABLE_NAME,TABLE_TYPE,INDEX_NAME,INDEX_TYPE,UNIQUENESS,UNIQUERULE,STATUS,COLUMN_NAME,DDL"
				+ ";T_DEMO,TABLE,PK_T_DEMO,REG,UNIQUE,P,,ID,;T_DEMO,TABLE,IDX_A,REG,NONUNIQUE,D,,A,"
				+ ";T_DEMO,TABLE,IDX_A,REG,NONUNIQUE,D,,B,");
		assertEquals("""
				PK_T_DEMO|[ID]|true|true|UNIQUE|TABLE|null|null|null
				IDX_A|[A, B]|false|false|null|TABLE|null|null|null""", describe(ops.index.getIndexsByTable("t_demo")));
		// Both canned indexes come back for the pattern "a".
		assertEquals(2, ops.index.getIndexByFuzzyMatch("a").size());
		assertEquals("""
				I.TABSCHEMA = CURRENT SCHEMA AND I.TABNAME = ? AND I.INDNAME = ? ORDER BY I.TABNAME, I.INDNAME, C.COLSEQ [T_DEMO, IDX_A]
				I.TABSCHEMA = CURRENT SCHEMA AND I.TABNAME = ? ORDER BY I.TABNAME, I.INDNAME, C.COLSEQ [T_DEMO]
				I.TABSCHEMA = CURRENT SCHEMA AND I.INDNAME LIKE ? ORDER BY I.TABNAME, I.INDNAME, C.COLSEQ [%A%]""", ops.sqls(" WHERE "));
	}

	@Test
	void viewOperator() throws Exception {
		rows.put("select count(1) from", "COUNT;3");
		rows.put("SYSCAT.VIEWS", "VIEW_NAME;V_DEMO;V_OTHER");
		rows.put("SYSCAT.COLUMNS", COLUMNS + ";V_DEMO,ID,VARCHAR,64,64,0,,N,ID,0,0,0");
		// The semicolon inside the literal is kept, and the body is wrapped in parentheses.
		ops.view.createOrRep("V_DEMO", "SELECT ID FROM T_DEMO WHERE NAME = 'x;'");
		assertEquals("CREATE OR REPLACE VIEW V_DEMO AS (SELECT ID FROM T_DEMO WHERE NAME = 'x;')", ops.ddl());
		assertEquals(asList("V_DEMO", "V_OTHER"), ops.view.getViews("v_"));
		assertEquals("SELECT VIEWNAME VIEW_NAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA = CURRENT SCHEMA AND VIEWNAME LIKE ? [V_%]", ops.sqls(""));
		// A null filter still pages; the primed count gives a total of 3.
		List<String> page = ops.view.getViews(null, new DefaultPage(1, 2));
		List<Table> views = ops.view.getViewsByName("v", new DefaultPage(1, 2));
		// V_DEMO gets the one canned column row and V_OTHER none.
		assertEquals("3|3|V_DEMO|V_DEMO|1\nV_OTHER|V_OTHER|0", total(page) + "|" + total(views) + "|" + describe(views));
		assertTrue(ops.sqls(" WHERE ").endsWith("\nC.TABSCHEMA = CURRENT SCHEMA AND C.TABNAME IN (?,?) ORDER BY C.TABNAME, C.COLNO [V_DEMO, V_OTHER]"));
	}

	/** 租户的 schema（大写）是参数 */
	@Test
	void tenantSchema() throws Exception {
		// The tenant schema "ten" is upper-cased and bound ahead of the other parameters.
		assertEquals("""
				AND TABNAME = ? [TEN, T_DEMO]
				AND I.TABNAME = ? ORDER BY I.TABNAME, I.INDNAME, C.COLSEQ [TEN, T_DEMO]
				AND VIEWNAME LIKE ? [TEN, V%]""", tenantLookups(ops, "ten", "SCHEMA = ?"));
		// Clears the current tenant so later tests run without one.
		TenantContext.setTenant(null);
	}
}
