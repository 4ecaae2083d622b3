package com.lc.ibps.base.db.table.impl.oscar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class OscarIndexOperatorTest {

	private JdbcTemplate jdbcTemplate;

	private OscarIndexOperator operator;

	@BeforeEach
	void setUp() {
		jdbcTemplate = OscarTestSupport.catalog();
		OscarTestSupport.meta(jdbcTemplate);
		operator = OscarTestSupport.wire(new OscarIndexOperator(), jdbcTemplate, new DatabaseCommonConfig());
	}

	@Test
	void createDropRebuild() throws Exception {
		Index index = new DefaultIndex();
		index.setTableName("T_ORDER");
		index.setIndexName("IDX_A");
		index.setIndexType("UNIQUE");
		index.setColumnList(new ArrayList<>(Arrays.asList("CUSTOMER_ID", "AMOUNT")));
		operator.createIndex(index);
		operator.dropIndex("T_ORDER", "IDX_A");
		operator.rebuildIndex("T_ORDER", "IDX_A");
		assertEquals(Arrays.asList("CREATE UNIQUE INDEX IDX_A ON T_ORDER(CUSTOMER_ID,AMOUNT)", "DROP INDEX IDX_A", "ALTER INDEX IDX_A REBUILD"),
				OscarTestSupport.ddl(jdbcTemplate));
		assertEquals("CREATE UNIQUE INDEX IDX_A ON T_ORDER(CUSTOMER_ID,AMOUNT)", index.getIndexDdl());
	}

	/**
	 * 每个字段一行，按字段位置合并为一个索引；字段与主键相同的为主键索引。
	 */
	@Test
	void readIndexes() throws Exception {
		List<Index> indexes = operator.getIndexsByTable("t_order");
		assertEquals(2, indexes.size());
		Index composite = indexes.get(0);
		assertEquals("IDX_ORDER_CA|[CUSTOMER_ID, AMOUNT]|false|false", composite.getIndexName() + "|" + composite.getColumnList() + "|"
				+ composite.isUnique() + "|" + composite.isPkIndex());
		Index pk = operator.getIndex("t_order", "pk_t_order");
		assertEquals("[ID]|true|true|UNIQUE|VALID", pk.getColumnList() + "|" + pk.isUnique() + "|" + pk.isPkIndex() + "|"
				+ pk.getIndexType() + "|" + pk.getIndexStatus());
		assertNull(operator.getIndex("t_order", "idx_none"));
		assertEquals("IDX_ORDER_CA", operator.getIndexByFuzzyMatch("order_c").get(0).getIndexName());
	}
}
