package com.lc.ibps.base.db.table.colmap;

/**
 * PostgreSQL 主键字段映射：name 为 TABLE_NAME，column 为 COLUMN_NAME。
 */
public class PostgrePKMap extends AbstractPKMap {
}
