package com.lc.ibps.base.db.table.colmap;

/**
 * PostgreSQL 主键字段名映射（COLUMN_NAME）。
 */
public class PostgrePKMapper extends AbstractPKMapper {
}
