package com.lc.ibps.base.db.table.impl.oscar;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.spy;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.table.base.BaseDbType;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.ITableMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mockito.invocation.Invocation;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * 神通没有服务器：查询在 H2 中仿神通数据字典的表上执行（oscar-catalog.sql），DDL 只记录不执行。
 */
final class OscarTestSupport {

	private OscarTestSupport() {
	}

	/**
	 * 新库上的 JdbcTemplate，execute 与 batchUpdate 不执行。
	 */
	static JdbcTemplate catalog() {
		JdbcTemplate jdbcTemplate = spy(new JdbcTemplate(new EmbeddedDatabaseBuilder().generateUniqueName(true)
				.setType(EmbeddedDatabaseType.H2).addScript("oscar-catalog.sql").build()));
		doNothing().when(jdbcTemplate).execute(anyString());
		doReturn(new int[0]).when(jdbcTemplate).batchUpdate((String[]) any());
		return jdbcTemplate;
	}

	static <T extends BaseDbType> T wire(T target, JdbcTemplate jdbcTemplate, DatabaseCommonConfig config) {
		target.setJdbcTemplate(jdbcTemplate);
		target.setDatabaseCommonConfig(config);
		return target;
	}

	/**
	 * 建表元数据，并登记为 ITableMeta（操作类经 AppUtil 取它）。
	 */
	static OscarTableMeta meta(JdbcTemplate jdbcTemplate) {
		OscarTableMeta meta = wire(new OscarTableMeta(), jdbcTemplate, new DatabaseCommonConfig());
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ITableMeta.class, () -> meta);
		context.refresh();
		new AppUtil().setApplicationContext(context);
		return meta;
	}

	/**
	 * 已发出的 DDL（execute 与 batchUpdate 的语句，按发出顺序，空白压成一个空格），取后清空记录。
	 */
	static List<String> ddl(JdbcTemplate jdbcTemplate) {
		List<String> sqls = new ArrayList<>();
		for (Invocation invocation : mockingDetails(jdbcTemplate).getInvocations()) {
			Object[] args = invocation.getRawArguments();
			String method = invocation.getMethod().getName();
			if ("execute".equals(method) && args.length == 1 && args[0] instanceof String) {
				sqls.add((String) args[0]);
			} else if ("batchUpdate".equals(method) && args.length == 1 && args[0] instanceof String[]) {
				sqls.addAll(Arrays.asList((String[]) args[0]));
			}
		}
		org.mockito.Mockito.clearInvocations(jdbcTemplate);
		sqls.replaceAll(sql -> sql.replaceAll("\\s+", " ").trim());
		return sqls;
	}
}
