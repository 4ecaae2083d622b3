/*
 * Maps one metadata row to a Column. Fixed labels are combined with the name, type, precision,
 * default, nullable and comment labels supplied by the subclass. Key flags come last. Integer
 * types are mapped by table and the other types by keyword. Subclasses can override how the
 * default is read, how the key flags are set, and a final type fix.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * 字段映射：读取 TABLE_NAME、LENGTH、SCALE 及子类给出的列，把数据库类型转为通用类型
 * （varchar、number、int、date、clob），与各 TableMeta.getColumnType 的转换互逆。
 * <p>
 * 按查询的列顺序读取：Oracle 的 DATA_DEFAULT 为 LONG，须在其后的列之前读取。
 */
public abstract class AbstractColumnMap implements RowMapper<Column> {

	/**
	 * 整数类型及其位数。
	 */
	private static final Map<String, Integer> INT_LENGTHS = Map.ofEntries(Map.entry("tinyint", 3),
			Map.entry("byte", 3), Map.entry("smallint", 5), Map.entry("int2", 5), Map.entry("mediumint", 7),
			Map.entry("int", 10), Map.entry("integer", 10), Map.entry("int4", 10), Map.entry("bigint", 19),
			Map.entry("int8", 19));

	private static final Set<String> DECIMAL_TYPES = Set.of("number", "numeric", "decimal", "dec");

	private final String nameLabel;

	private final String typeLabel;

	private final String precisionLabel;

	private final String defaultLabel;

	private final String nullableLabel;

	private final String commentLabel;

	/**
	 * @param defaultLabel 默认值列，没有时为 null
	 */
	protected AbstractColumnMap(String nameLabel, String typeLabel, String precisionLabel, String defaultLabel,
			String nullableLabel, String commentLabel) {
		this.nameLabel = nameLabel;
		this.typeLabel = typeLabel;
		this.precisionLabel = precisionLabel;
		this.defaultLabel = defaultLabel;
		this.nullableLabel = nullableLabel;
		this.commentLabel = commentLabel;
	}

	@Override
	public Column mapRow(ResultSet rs, int rowNum) throws SQLException {
		Column column = new DefaultColumn();
		column.setTableName(rs.getString("TABLE_NAME"));
		String name = rs.getString(nameLabel);
		column.setName(name);
		// LENGTH 可超出 int（MySQL LONGTEXT 为 4294967295）
		setType(rs.getString(typeLabel), rs.getLong("LENGTH"), rs.getInt(precisionLabel), rs.getInt("SCALE"), column);
		column.setDefaultValue(getDefaultValue(rs, defaultLabel));
		String nullable = rs.getString(nullableLabel);
		// Only Y or YES, in any case, marks a column nullable. Anything else, including null,
		// gives N.
		column.setIsNull("Y".equalsIgnoreCase(nullable) || "YES".equalsIgnoreCase(nullable) ? "Y" : "N");
		String comment = rs.getString(commentLabel);
		column.setComment(StringUtil.isBlank(comment) ? name : comment);
		setKeys(rs, column);
		return column;
	}

	/**
	 * 默认值。
	 */
	protected String getDefaultValue(ResultSet rs, String label) throws SQLException {
		return label == null ? null : rs.getString(label);
	}

	/**
	 * 主键、外键、索引标志，默认读 IS_PK、IS_FK、IS_IDX 计数（NULL 为 0）。
	 */
	protected void setKeys(ResultSet rs, Column column) throws SQLException {
		column.setIsPk(flag(rs.getInt("IS_PK") > 0));
		column.setIsFk(flag(rs.getInt("IS_FK") > 0));
		column.setIsIndex(flag(rs.getInt("IS_IDX") > 0));
	}

	/**
	 * 去掉字符串字面量的引号（'a''b' → a'b），其他原样返回。
	 */
	protected static String unquote(String value) {
		if (value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
			// For example, 'it''s' gives it's. A lone ' or an unquoted default such as 0 is
			// returned unchanged.
			return value.substring(1, value.length() - 1).replace("''", "'");
		}
		return value;
	}

	protected static String flag(boolean value) {
		return value ? "Y" : "N";
	}

	/**
	 * rows 中是否有同表同字段（不区分大小写）且 requiredKey 不为 null 的行。
	 *
	 * @param rows        MapRowMapper 读出的行，可为 null
	 * @param requiredKey 须有值的键，为 null 时不检查
	 */
	@SuppressWarnings("rawtypes")
	protected static boolean hasRow(List<Map> rows, Column column, String requiredKey) {
		if (rows == null) {
			return false;
		}
		for (Map row : rows) {
			// String.valueOf turns a missing TABLE_NAME or COLUMN_NAME into the text null instead
			// of failing.
			if (column.getTableName().equalsIgnoreCase(String.valueOf(row.get("TABLE_NAME")))
					&& column.getName().equalsIgnoreCase(String.valueOf(row.get("COLUMN_NAME")))
					&& (requiredKey == null || row.get(requiredKey) != null)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 数据库类型转通用类型。整数为 int；Oracle/达梦的 NUMBER(p,0) 为 int(p)；其他小数为 number，
	 * 无精度时按 18,4（double）或 8,4（float）；日期时间为 date；大文本、二进制为 clob；其余为 varchar。
	 * 最后按本库修正（fixType）。视图操作的 setType 也用它。
	 */
	public void setType(String dbType, long length, int precision, int scale, Column column) {
		// Lowercases the type and drops everything from the first parenthesis on. For example,
		// NUMBER(10,2) becomes number.
		String type = dbType == null ? "" : dbType.toLowerCase().replaceAll("\\(.*", "").trim();
		if (INT_LENGTHS.containsKey(type)) {
			// The digit count comes from INT_LENGTHS and the reported precision is ignored. For
			// example, bigint gives int with 19 digits.
			setNumber(column, "int", INT_LENGTHS.get(type), 0);
		} else if (DECIMAL_TYPES.contains(type)) {
			if (precision <= 0) {
				setNumber(column, "number", 18, 4);
			} else if ("number".equals(type) && scale == 0) {
				// For example, NUMBER(10,0) gives int with 10 digits, while NUMERIC(10,0) falls to
				// the next branch and becomes number with 10 and 0.
				setNumber(column, "int", precision, 0);
			} else {
				// For example, DECIMAL(12,2) gives intLen 10 and decimalLen 2, the inverse of
				// BaseTableMeta.columnType.
				setNumber(column, "number", precision - scale, scale);
			}
		} else if (type.startsWith("double") || "float8".equals(type) || "binary_double".equals(type)) {
			setNumber(column, "number", 18, 4);
		} else if (type.startsWith("float") || "real".equals(type) || "binary_float".equals(type)) {
			setNumber(column, "number", 8, 4);
		} else if (type.startsWith("date") || type.startsWith("time")) {
			column.setColumnType("date");
		} else if (type.endsWith("text") || type.endsWith("lob") || type.startsWith("long") || "bytea".equals(type)
				|| "image".equals(type)) {
			column.setColumnType("clob");
		} else {
			column.setColumnType("varchar");
			// Caps the length at Integer.MAX_VALUE, because a plain cast of 4294967295 would give
			// -1.
			column.setCharLen((int) Math.min(length, Integer.MAX_VALUE));
		}
		// fixType gets the original, unnormalised dbType, so overrides can look at the full
		// declared text.
		fixType(dbType, length, column);
	}

	/**
	 * 本库对 setType 结果的修正，默认不修正。
	 */
	protected void fixType(String dbType, long length, Column column) {
	}

	private static void setNumber(Column column, String columnType, int intLen, int decimalLen) {
		column.setColumnType(columnType);
		column.setIntLen(intLen);
		column.setDecimalLen(decimalLen);
	}

}
