package com.lc.ibps.base.db.table.impl.oscar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OscarTableMetaTest {

	private OscarTableMeta meta;

	@BeforeEach
	void setUp() {
		meta = OscarTestSupport.meta(OscarTestSupport.catalog());
	}

	/**
	 * 字段：库中顺序、类型长度、可空、默认值、只取当前用户的注释、主键/外键/索引标志。
	 */
	@Test
	void tableByNameWithColumnFlags() {
		Table table = meta.getTableByName("t_order");
		assertEquals("T_ORDER", table.getName());
		assertEquals("订单", table.getComment());
		List<Column> columns = table.getColumnList();
		assertEquals(Arrays.asList("ID", "CUSTOMER_ID", "AMOUNT"), Arrays.asList(columns.get(0).getName(), columns.get(1).getName(), columns.get(2).getName()));
		Column id = columns.get(0);
		assertEquals("varchar|64|ID|N|Y|N|Y", String.join("|", id.getColumnType(), String.valueOf(id.getCharLen()), id.getComment(), id.getIsNull(), id.getIsPk(), id.getIsFk(), id.getIsIndex()));
		Column customer = columns.get(1);
		assertEquals("Y|N|Y|Y", String.join("|", customer.getIsNull(), customer.getIsPk(), customer.getIsFk(), customer.getIsIndex()));
		Column amount = columns.get(2);
		assertEquals("number|10|2|0|金额|N|N|Y", String.join("|", amount.getColumnType(), String.valueOf(amount.getIntLen()), String.valueOf(amount.getDecimalLen()), amount.getDefaultValue(), amount.getComment(), amount.getIsNull(), amount.getIsPk(), amount.getIsIndex()));
		assertEquals(columns.size(), meta.getColumnsByTableName("T_Order").size());

		Table missing = meta.getTableByName("t_none");
		assertEquals("T_NONE|T_NONE|0", missing.getName() + "|" + missing.getComment() + "|" + missing.getColumnList().size());
	}

	/**
	 * 只列当前用户的表（不含视图），无注释时注释为表名。
	 */
	@Test
	void tablesByNameAndExistence() {
		assertFalse(meta.isEmpty());
		assertEquals(Collections.singletonMap("T_ORDER", "订单"), meta.getTablesByName("ord"));
		assertEquals(2, meta.getTablesByName("").size());
		Map<String, String> byNames = meta.getTablesByName(Arrays.asList("t_customer", "t_other", "v_order"));
		assertEquals(Collections.singletonMap("T_CUSTOMER", "T_CUSTOMER"), byNames);
		List<Table> found = meta.findTablesByName(Arrays.asList("t_customer"));
		assertEquals("ID", found.get(0).getColumnList().get(0).getName());
		assertTrue(meta.isTableExist("t_order"));
		assertFalse(meta.isTableExist("v_order"));
	}

	@Test
	void tableModelsWithPage() {
		List<Table> page = meta.getTableModelByName(true, "t_", new DefaultPage(2, 1));
		assertEquals(2, ((PageList<Table>) page).getPageResult().getTotalCount());
		assertEquals(1, page.size());
		assertFalse(page.get(0).getColumnList().isEmpty());
		List<Table> all = meta.getTableModelByName("CUSTOMER");
		assertFalse(all instanceof PageList);
		assertEquals("T_CUSTOMER|1", all.get(0).getName() + "|" + all.get(0).getColumnList().size());
	}

	@Test
	void primaryKeys() {
		assertEquals(Collections.singletonList("ID"), meta.getPKColumns("t_order"));
		Map<String, List<String>> keys = meta.getPKColumns(Arrays.asList("t_order", "t_customer"));
		assertEquals(Collections.singletonList("ID"), keys.get("T_ORDER"));
		assertEquals(2, keys.size());
	}
}
