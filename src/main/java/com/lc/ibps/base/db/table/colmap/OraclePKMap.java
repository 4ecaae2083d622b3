package com.lc.ibps.base.db.table.colmap;

/**
 * Oracle 主键字段映射：name 为 TABLE_NAME，column 为 COLUMN_NAME。
 */
public class OraclePKMap extends AbstractPKMap {
}
