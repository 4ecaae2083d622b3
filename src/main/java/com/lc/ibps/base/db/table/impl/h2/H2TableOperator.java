/*
 * Turns H2 column changes into ALTER TABLE statements and keeps index definitions on the given
 * table name. A change drops the existing primary key first, renames the column when the name
 * differs in more than case, and then restates the whole column definition in a single ALTER
 * COLUMN.
 */
package com.lc.ibps.base.db.table.impl.h2;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.StatementTableOperator;
import com.lc.ibps.base.framework.table.model.Column;

import java.util.ArrayList;
import java.util.List;

/**
 * H2 表操作：注释用 COMMENT ON，改字段用 ALTER COLUMN（字段定义整体替换类型、默认值与是否为空）。
 */
public class H2TableOperator extends StatementTableOperator {

	@Override
	public String getDbType() {
		return "h2";
	}

	/**
	 * 索引建在去特殊字符后的表名上。
	 */
	@Override
	protected void setIndexTable(Column column, String tableName) {
		// Sets the table that the column's index is built on to the name passed in.
		column.setTableName(tableName);
	}

	/**
	 * 依次：删旧主键、改名、改定义（类型、默认值、是否为空）。
	 */
	@Override
	protected List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		List<String> sqls = new ArrayList<>();
		// 表原有主键时先删除
		addDropPrimaryKeySql(sqls, tableName, column);
		// A rename is skipped when the names differ only in case.
		if (!columnName.equalsIgnoreCase(column.getName())) {
			sqls.add(StringUtil.build("ALTER TABLE ", tableName, " ALTER COLUMN ", columnName, " RENAME TO ", column.getName()));
		}
		StringBuilder sqlBuilder = new StringBuilder("ALTER TABLE ").append(tableName).append(" ALTER COLUMN ")
				.append(column.getName()).append(" ").append(getTableMeta().getColumnType(column));
		// 主键字段不设默认值且不能为空
		if ("Y".equals(column.getIsPk())) {
			sqlBuilder.append(" NOT NULL");
		} else {
			// For other columns, setDefaultValue appends the default and the NULL / NOT NULL part
			// to the same statement.
			setDefaultValue(column, sqlBuilder);
		}
		sqls.add(sqlBuilder.toString());
		return sqls;
	}
}
