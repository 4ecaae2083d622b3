/*
 * Builds Oscar DDL on top of the Oracle table operator, replacing the table drop, the date
 * defaults and the column change. A column change becomes a list of statements from
 * getUpdateColumnSql that runs through one batchUpdate. updateColumnBatch joins the lists of
 * several columns, in order, into a single batch. Names and comments pass through special before
 * they enter any SQL.
 */
package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.dialect.OscarDialect;
import com.lc.ibps.base.db.table.impl.oracle.OracleTableOperator;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.table.model.Column;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 神通（Oscar）表操作。DDL 与 Oracle 相同（COMMENT ON、PK_表名 主键约束、MODIFY、RENAME COLUMN），
 * 建表、加字段、表注释与外键沿用 OracleTableOperator；这里换掉删表前的存在判断、日期默认值与修改字段。
 */
public class OscarTableOperator extends OracleTableOperator {

	@Override
	public String getDbType() {
		return "oscar";
	}

	/**
	 * 表不存在时不做任何事。
	 */
	@Override
	public void dropTable(String tableName) throws SQLException {
		// The name is processed once, so the existence check and the DROP use the same text.
		tableName = special(tableName);
		if (getTableMeta().isTableExist(tableName)) {
			execute(StringUtil.build("DROP TABLE ", tableName));
		}
	}

	/**
	 * 日期默认值由方言把 Java 日期格式换成库的格式，如 TO_DATE('2024-01-01 00:00:00','YYYY-MM-DD HH24:MI:SS')。
	 */
	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
		// The value is always wrapped with OscarTableMeta.quote here, whatever the quotes flag
		// holds.
		sqlBuilder.append(" DEFAULT (").append(new OscarDialect().getDateValueFormatString(OscarTableMeta.quote(defaultValue), format)).append(")");
	}

	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		batchUpdate(getUpdateColumnSql(tableName, columnName, column));
	}

	/**
	 * columnNames 为各字段按位置对应的原字段名。
	 */
	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
		List<String> sqls = new ArrayList<>();
		// The column at index i is renamed from columnNames.get(i), so columnNames needs at least
		// as many entries as columns.
		for (int i = 0; i < columns.size(); i++) {
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i), columns.get(i)));
		}
		batchUpdate(sqls);
	}

	/**
	 * 改名、MODIFY 类型与默认值（非主键字段）、注释；设为主键时先删再按建表时的名称 PK_表名 加主键约束（用新字段名）；
	 * 索引变化时建或删字段索引（外键字段的索引保留）。
	 */
	private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		String table = special(tableName);
		columnName = special(columnName);
		// The passed Column is changed in place: its name and comment are replaced by their
		// processed forms.
		column.setName(special(column.getName()));
		column.setComment(special(column.getComment()));
		boolean pkChange = "Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange());
		List<String> sqls = new ArrayList<>();
		if (pkChange) {
			// The old key constraint is dropped first and added back only after the rename and the
			// MODIFY, so it ends up on the new column name.
			sqls.add(StringUtil.build("ALTER TABLE ", table, " DROP CONSTRAINT PK_", table));
		}
		// The comparison ignores case, so a change in letter case alone issues no RENAME.
		if (!columnName.equalsIgnoreCase(column.getName())) {
			sqls.add(StringUtil.build("ALTER TABLE ", table, " RENAME COLUMN ", columnName, " TO ", column.getName()));
		}
		StringBuilder modify = new StringBuilder(StringUtil.build("ALTER TABLE ", table, " MODIFY(", column.getName(), " ",
				getTableMeta().getColumnType(column)));
		// Only an explicit "N" adds a default; a key column or a null flag gets none.
		if ("N".equals(column.getIsPk())) {
			setDefaultValue(column, modify);
		}
		sqls.add(modify.append(")").toString());
		if (StringUtil.isNotEmpty(column.getComment())) {
			sqls.add(StringUtil.build("COMMENT ON COLUMN ", table, ".", column.getName(), " IS ", OscarTableMeta.quote(column.getComment())));
		}
		if (pkChange) {
			sqls.add(StringUtil.build("ALTER TABLE ", table, " ADD CONSTRAINT PK_", table, " PRIMARY KEY (", column.getName(), ")"));
		}
		if ("Y".equals(column.getIsIndexChange())) {
			if ("Y".equals(column.getIsIndex())) {
				sqls.add(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				// A column whose isFk is not "N" keeps its index even when indexing is switched
				// off.
				sqls.add(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}
		}
		return sqls;
	}

	private String special(String name) {
		return DbQueryUtil.special(databaseCommonConfig, name, null, null).getLeft();
	}
}
