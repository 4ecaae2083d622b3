/*
 * Field contract shared by table metadata and DDL code. Flags are strings rather than booleans, so
 * compare them with "Y" and "N".
 */
package com.lc.ibps.base.framework.table.model;

/**
 * 字段模型。标志字段取值 "Y"/"N"。
 */
public interface Column {

	/**
	 * DefaultColumn's isDateColumn matches only this exact lowercase value, so datetime, timestamp
	 * and time do not count as dates.
	 */
	String COLUMN_TYPE_DATE = "date";

	String getName();

	void setName(String name);

	String getComment();

	void setComment(String comment);

	String getTableName();

	void setTableName(String tableName);

	/** 通用类型：varchar、number、int、date、datetime、timestamp、time、clob、blob */
	String getColumnType();

	void setColumnType(String columnType);

	int getCharLen();

	void setCharLen(int charLen);

	int getIntLen();

	void setIntLen(int intLen);

	int getDecimalLen();

	void setDecimalLen(int decimalLen);

	String getDefaultValue();

	void setDefaultValue(String defaultValue);

	/** 日期格式 */
	String getFormat();

	void setFormat(String format);

	String getIsPk();

	void setIsPk(String isPk);

	String getIsFk();

	void setIsFk(String isFk);

	String getIsNull();

	void setIsNull(String isNull);

	String getIsIndex();

	void setIsIndex(String isIndex);

	String getIsPkChange();

	void setIsPkChange(String isPkChange);

	String getIsIndexChange();

	void setIsIndexChange(String isIndexChange);

	/** 修改字段时是否输出 NULL/NOT NULL */
	boolean isUpdateNull();

	void setUpdateNull(boolean updateNull);

	boolean isDateColumn();
}
