package com.lc.ibps.base.db.table.impl.db2;

import static org.mockito.Mockito.mock;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.table.base.BaseDbType;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.ITableMeta;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.mockito.invocation.InvocationOnMock;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

/**
 * DB2 没有服务器：JdbcTemplate 为 Mockito 模拟，记下发出的语句（空白压成一个空格）与参数；查询按 SQL 中的片段
 * 返回登记的行，由调用方的 RowMapper / RowCallbackHandler 读取。DDL 按 jdbcTemplate 收到的顺序记录。
 */
final class DB2TestSupport {

	final List<String> sqls = new ArrayList<>();

	final List<List<Object>> params = new ArrayList<>();

	final JdbcTemplate jdbcTemplate = mock(JdbcTemplate.class, this::answer);

	final DB2TableMeta meta = wire(new DB2TableMeta());

	private final Map<String, Object[][]> results = new LinkedHashMap<>();

	/**
	 * 登记 DB2TableMeta 为 ITableMeta（操作类经 AppUtil 取它）。
	 */
	DB2TestSupport() {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ITableMeta.class, () -> meta);
		context.refresh();
		new AppUtil().setApplicationContext(context);
	}

	<T extends BaseDbType> T wire(T target) {
		target.setJdbcTemplate(jdbcTemplate);
		target.setDatabaseCommonConfig(new DatabaseCommonConfig());
		return target;
	}

	/**
	 * SQL 含 fragment 的查询返回这些行，第一行为列名；按登记顺序匹配。
	 */
	void rows(String fragment, Object[]... rows) {
		results.put(fragment, rows);
	}

	/**
	 * 取出已记录的语句并清空。
	 */
	List<String> take() {
		List<String> taken = new ArrayList<>(sqls);
		sqls.clear();
		params.clear();
		return taken;
	}

	private Object answer(InvocationOnMock invocation) throws SQLException {
		Object[] args = invocation.getArguments();
		Method method = invocation.getMethod();
		if ("batchUpdate".equals(method.getName())) {
			for (Object sql : args) {
				record((String) sql, new Object[0]);
			}
			return new int[args.length];
		}
		String sql = (String) args[0];
		// 可变参数（SQL 参数）已展开在固定参数之后
		record(sql, method.isVarArgs() ? Arrays.copyOfRange(args, method.getParameterCount() - 1, args.length) : new Object[0]);
		if ("execute".equals(method.getName())) {
			return null;
		}
		SimpleResultSet rs = resultSet(sql);
		if ("queryForObject".equals(method.getName())) {
			return rs.next() ? rs.getInt(1) : 0;
		}
		if ("queryForList".equals(method.getName())) {
			List<Object> list = new ArrayList<>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		}
		if (args[1] instanceof RowCallbackHandler) {
			while (rs.next()) {
				((RowCallbackHandler) args[1]).processRow(rs);
			}
			return null;
		}
		return new RowMapperResultSetExtractor<>((RowMapper<?>) args[1]).extractData(rs);
	}

	private void record(String sql, Object[] args) {
		sqls.add(sql.replaceAll("\\s+", " ").trim());
		params.add(Arrays.asList(args));
	}

	private SimpleResultSet resultSet(String sql) {
		SimpleResultSet rs = new SimpleResultSet();
		results.entrySet().stream().filter(e -> sql.contains(e.getKey())).findFirst().ifPresent(e -> {
			for (Object label : e.getValue()[0]) {
				rs.addColumn((String) label, Types.VARCHAR, 0, 0);
			}
			Arrays.stream(e.getValue()).skip(1).forEach(rs::addRow);
		});
		return rs;
	}
}
