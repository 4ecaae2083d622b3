package com.lc.ibps.base.db.table.colmap;

/**
 * 人大金仓主键字段映射：name 为 TABLE_NAME，column 为 COLUMN_NAME。
 */
public class KingbasePKColumnMapper extends AbstractPKMap {
}
