package com.lc.ibps.base.db.table.colmap;

/**
 * Oracle 主键字段名映射（COLUMN_NAME）。
 */
public class OraclePKMapper extends AbstractPKMapper {
}
