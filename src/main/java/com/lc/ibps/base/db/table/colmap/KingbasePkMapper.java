package com.lc.ibps.base.db.table.colmap;

/**
 * 人大金仓主键字段名映射（COLUMN_NAME）。
 */
public class KingbasePkMapper extends AbstractPKMapper {
}
