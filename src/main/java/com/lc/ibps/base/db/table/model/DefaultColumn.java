/*
 * Mutable column bean. Its flag strings default to a nullable, non-key, non-indexed column with no
 * pending key or index change, and by default its nullability is written when the column is
 * altered. isDateColumn recognises only the exact type "date".
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Column;

/**
 * 字段模型。
 */
public class DefaultColumn implements Column {

	private String name;
	private String comment;
	private String tableName;
	private String columnType;
	/**
	 * Primitive lengths default to 0, so an unset length reads as 0 rather than null.
	 */
	private int charLen;
	private int intLen;
	private int decimalLen;
	private String defaultValue;
	private String format;
	/**
	 * Defaults to "N" so that a column built without setting flags is not a key.
	 */
	private String isPk = "N";
	private String isFk = "N";
	/**
	 * Defaults to "Y": a column is nullable unless set otherwise.
	 */
	private String isNull = "Y";
	private String isIndex = "N";
	/**
	 * Both change markers start at "N", meaning no key or index change is pending.
	 */
	private String isPkChange = "N";
	private String isIndexChange = "N";
	/**
	 * Defaults to true, so NULL/NOT NULL is emitted on update unless turned off.
	 */
	private boolean updateNull = true;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getColumnType() {
		return columnType;
	}

	@Override
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	@Override
	public int getCharLen() {
		return charLen;
	}

	@Override
	public void setCharLen(int charLen) {
		this.charLen = charLen;
	}

	@Override
	public int getIntLen() {
		return intLen;
	}

	@Override
	public void setIntLen(int intLen) {
		this.intLen = intLen;
	}

	@Override
	public int getDecimalLen() {
		return decimalLen;
	}

	@Override
	public void setDecimalLen(int decimalLen) {
		this.decimalLen = decimalLen;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String getIsPk() {
		return isPk;
	}

	@Override
	public void setIsPk(String isPk) {
		this.isPk = isPk;
	}

	@Override
	public String getIsFk() {
		return isFk;
	}

	@Override
	public void setIsFk(String isFk) {
		this.isFk = isFk;
	}

	@Override
	public String getIsNull() {
		return isNull;
	}

	@Override
	public void setIsNull(String isNull) {
		this.isNull = isNull;
	}

	@Override
	public String getIsIndex() {
		return isIndex;
	}

	@Override
	public void setIsIndex(String isIndex) {
		this.isIndex = isIndex;
	}

	@Override
	public String getIsPkChange() {
		return isPkChange;
	}

	@Override
	public void setIsPkChange(String isPkChange) {
		this.isPkChange = isPkChange;
	}

	@Override
	public String getIsIndexChange() {
		return isIndexChange;
	}

	@Override
	public void setIsIndexChange(String isIndexChange) {
		this.isIndexChange = isIndexChange;
	}

	@Override
	public boolean isUpdateNull() {
		return updateNull;
	}

	@Override
	public void setUpdateNull(boolean updateNull) {
		this.updateNull = updateNull;
	}

	@Override
	public boolean isDateColumn() {
		// Exact, case-sensitive comparison with the constant first: a null type, "DATE",
		// "datetime" or "timestamp" all give false.
		return COLUMN_TYPE_DATE.equals(columnType);
	}
}
