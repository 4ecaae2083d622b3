package com.lc.ibps.base.db.mybatis.dialect;

/**
 * DB2 方言（11.1 及以上）：与 Oracle 相同，DB2 接受 OFFSET ... FETCH 分页，TO_CHAR/TO_DATE 为
 * VARCHAR_FORMAT/TIMESTAMP_FORMAT 的同义函数。
 */
public class DB2Dialect extends OracleDialect {
}
