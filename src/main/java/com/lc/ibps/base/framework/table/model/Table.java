/*
 * Table model contract: a table's name, its comment and its list of Column definitions, each with
 * a getter and a setter.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * 表模型。
 */
public interface Table {

	String getName();

	void setName(String name);

	String getComment();

	void setComment(String comment);

	List<Column> getColumnList();

	void setColumnList(List<Column> columnList);
}
