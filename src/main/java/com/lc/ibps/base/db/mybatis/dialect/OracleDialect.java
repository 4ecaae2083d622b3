package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.db.mybatis.Dialect;

/**
 * Oracle 方言（12c 及以上）：OFFSET ... FETCH 分页，TO_CHAR/TO_DATE 日期转换。
 */
public class OracleDialect extends Dialect {

	/**
	 * 不加 ROWNUM 之类的输出列，单列查询分页后仍是单列。
	 */
	@Override
	public String getLimitString(String sql, int offset, int limit) {
		// For example, (sql, 20, 10) gives "sql OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY".
		return sql + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
	}
}
