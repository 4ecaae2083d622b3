package com.lc.ibps.base.db.table.colmap;

/**
 * MySQL 主键字段名映射（COLUMN_NAME）。
 */
public class MysqlPKMapper extends AbstractPKMapper {
}
