/*
 * Table bean with a name, a comment and a column list; SQLServerViewOperator returns an empty
 * instance when no view matches.
 */
package com.lc.ibps.base.db.table.model;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

/**
 * 表模型。
 */
public class DefaultTable implements Table {

	private String name;
	private String comment;
	/**
	 * Starts empty, not null; the setter stores whatever reference it is given, including null.
	 */
	private List<Column> columnList = new ArrayList<>();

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
	public List<Column> getColumnList() {
		return columnList;
	}

	@Override
	public void setColumnList(List<Column> columnList) {
		this.columnList = columnList;
	}
}
