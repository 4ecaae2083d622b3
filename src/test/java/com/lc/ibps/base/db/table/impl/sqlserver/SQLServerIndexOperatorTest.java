package com.lc.ibps.base.db.table.impl.sqlserver;

import static com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTestSupport.executed;
import static com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.endsWith;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.model.Index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

class SQLServerIndexOperatorTest {

	private JdbcTemplate jdbc;

	private SQLServerIndexOperator operator;

	@BeforeEach
	void setUp() {
		jdbc = SQLServerTestSupport.jdbc(Collections.singletonMap("AS IS_PK_INDEX",
				rows("INDEX_NAME,INDEX_TYPE,TABLE_NAME,TABLE_TYPE,IS_UNIQUE,IS_PK_INDEX,COLUMN_NAME,IS_DISABLED",
						"PK_t_order", 1, "t_order", "U ", 1, 1, "id_", 0,
						"idx_order_ca", 2, "t_order", "U ", 0, 0, "customer_id_", 1,
						"idx_order_ca", 2, "t_order", "U ", 0, 0, "amount_", 1)));
		SQLServerTestSupport.meta(jdbc);
		operator = SQLServerTestSupport.wire(new SQLServerIndexOperator(), jdbc);
	}

	@Test
	void createDropRebuild() throws Exception {
		Index index = new DefaultIndex();
		index.setTableName("t_order");
		index.setIndexName("idx_a");
		index.setIndexType("NONCLUSTERED");
		index.setUnique(true);
		index.setColumnList(new ArrayList<>(Arrays.asList("customer_id_", "amount_")));
		operator.createIndex(index);
		operator.dropIndex("t_order", "idx_a");
		operator.rebuildIndex("t_order", "idx_a");
		assertEquals(Arrays.asList("CREATE UNIQUE NONCLUSTERED INDEX idx_a ON t_order(customer_id_,amount_)", "DROP INDEX idx_a ON t_order",
				"ALTER INDEX idx_a ON t_order REBUILD"), executed(jdbc));
		assertEquals("CREATE UNIQUE NONCLUSTERED INDEX idx_a ON t_order(customer_id_,amount_)", index.getIndexDdl());
	}

	/**
	 * 每个键字段一行，按表名与索引名合并；主键、唯一、状态取自目录视图。
	 */
	@Test
	void readIndexes() throws Exception {
		List<Index> indexes = operator.getIndexsByTable("t_order");
		assertEquals(2, indexes.size());
		verify(jdbc).query(endsWith("SCHEMA_NAME(o.schema_id)=SCHEMA_NAME() AND o.name=? ORDER BY o.name, i.name, ic.key_ordinal"),
				any(RowMapper.class), eq("t_order"));
		Index pk = indexes.get(0);
		assertEquals("[id_]|true|true|CLUSTERED|TABLE|VALID", pk.getColumnList() + "|" + pk.isUnique() + "|" + pk.isPkIndex() + "|"
				+ pk.getIndexType() + "|" + pk.getTableType() + "|" + pk.getIndexStatus());
		Index composite = indexes.get(1);
		assertEquals("[customer_id_, amount_]|false|false|UNUSABLE", composite.getColumnList() + "|" + composite.isUnique() + "|"
				+ composite.isPkIndex() + "|" + composite.getIndexStatus());
		assertEquals("PK_t_order", operator.getIndex("t_order", "PK_t_order").getIndexName());
		verify(jdbc).query(any(String.class), any(RowMapper.class), eq("t_order"), eq("PK_t_order"));
		operator.getIndexByFuzzyMatch("order");
		verify(jdbc).query(endsWith(" AND i.name LIKE ? ORDER BY o.name, i.name, ic.key_ordinal"), any(RowMapper.class), eq("%order%"));
	}
}
