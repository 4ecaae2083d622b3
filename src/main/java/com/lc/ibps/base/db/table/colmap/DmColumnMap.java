package com.lc.ibps.base.db.table.colmap;

/**
 * 达梦字段映射：查询的列与 Oracle 相同（默认值列为 DATA_DEFAULT），IS_PK、IS_FK、IS_IDX 为计数或 0/1。
 */
public class DmColumnMap extends OracleColumnMap {
}
