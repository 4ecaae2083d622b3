package com.lc.ibps.base.db.table.impl.sqlserver;

import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.table.base.BaseDbType;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.ITableMeta;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.mockito.invocation.Invocation;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * SQLServer 没有服务器：JdbcTemplate 为 Mockito 替身，查询按 SQL 所含片段给出结果（行交给 RowMapper 读取，
 * 其他为 queryForObject 的值），execute 只记录。
 */
final class SQLServerTestSupport {

	private SQLServerTestSupport() {
	}

	/**
	 * @param results SQL 片段 → 结果（按顺序取第一个匹配；ResultSet 为行，其他为单值）
	 */
	static JdbcTemplate jdbc(Map<String, Object> results) {
		return mock(JdbcTemplate.class, invocation -> {
			Object[] args = invocation.getArguments();
			if (args.length == 0 || !(args[0] instanceof String)) {
				return null;
			}
			Object result = results.entrySet().stream().filter(e -> ((String) args[0]).contains(e.getKey()))
					.map(Map.Entry::getValue).findFirst().orElse(null);
			for (Object arg : args) {
				if (arg instanceof RowMapper) {
					return map((RowMapper<?>) arg, (ResultSet) result);
				}
			}
			return result;
		});
	}

	private static List<Object> map(RowMapper<?> mapper, ResultSet rs) throws SQLException {
		List<Object> list = new ArrayList<>();
		if (rs != null) {
			rs.beforeFirst();
			while (rs.next()) {
				list.add(mapper.mapRow(rs, list.size()));
			}
		}
		return list;
	}

	/**
	 * 结果行：labels 为逗号分隔的列名，values 按行依次给出。
	 */
	static ResultSet rows(String labels, Object... values) {
		SimpleResultSet rs = new SimpleResultSet();
		String[] names = labels.split(",");
		for (String name : names) {
			rs.addColumn(name, Types.OTHER, 0, 0);
		}
		for (int i = 0; i < values.length; i += names.length) {
			Object[] row = new Object[names.length];
			System.arraycopy(values, i, row, 0, names.length);
			rs.addRow(row);
		}
		rs.setAutoClose(false);
		return rs;
	}

	static <T extends BaseDbType> T wire(T target, JdbcTemplate jdbcTemplate) {
		target.setJdbcTemplate(jdbcTemplate);
		target.setDatabaseCommonConfig(new DatabaseCommonConfig());
		return target;
	}

	/**
	 * 建表元数据并登记为 ITableMeta（操作类经 AppUtil 取它；租户开关等配置也经 AppUtil 读取）。
	 */
	static SQLServerTableMeta meta(JdbcTemplate jdbcTemplate) {
		SQLServerTableMeta meta = wire(new SQLServerTableMeta(), jdbcTemplate);
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ITableMeta.class, () -> meta);
		context.refresh();
		new AppUtil().setApplicationContext(context);
		return meta;
	}

	/**
	 * 已 execute 的语句（按发出顺序，空白压成一个空格），取后清空记录。
	 */
	static List<String> executed(JdbcTemplate jdbcTemplate) {
		List<String> sqls = new ArrayList<>();
		for (Invocation invocation : mockingDetails(jdbcTemplate).getInvocations()) {
			if ("execute".equals(invocation.getMethod().getName())) {
				sqls.add(((String) invocation.getArgument(0)).replaceAll("\\s+", " ").trim());
			}
		}
		clearInvocations(jdbcTemplate);
		return sqls;
	}
}
