package com.lc.ibps.base.db.mybatis.dialect;

/**
 * 人大金仓方言：与 PostgreSQL 相同。
 */
public class KingbaseDialect extends PostgreSQLDialect {
}
