/*
 * Mutable index bean. The values IndexUtil produces fit indexType ("CLUSTERED" and the like),
 * tableType ("TABLE"/"VIEW"), unique, pkIndex and indexStatus ("VALID"/"UNUSABLE"). Boolean flags
 * start false and the column list starts empty.
 */
package com.lc.ibps.base.db.table.model;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.base.framework.table.model.Index;

/**
 * 索引模型。
 */
public class DefaultIndex implements Index {

	private String tableName;
	private String indexName;
	private String indexType;
	/**
	 * Starts as an empty list so that callers can add columns without a null check; the getter
	 * hands out this live list.
	 */
	private List<String> columnList = new ArrayList<>();
	private String indexComment;
	private String indexDdl;
	/**
	 * Both booleans default to false until a mapper sets them.
	 */
	private boolean pkIndex;
	private boolean unique;
	private String tableType;
	private String indexStatus;

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	@Override
	public String getIndexType() {
		return indexType;
	}

	@Override
	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	@Override
	public List<String> getColumnList() {
		return columnList;
	}

	@Override
	public void setColumnList(List<String> columnList) {
		// Stores the given list itself; later changes to that list show through. Passing null
		// makes getColumnList return null.
		this.columnList = columnList;
	}

	@Override
	public String getIndexComment() {
		return indexComment;
	}

	@Override
	public void setIndexComment(String indexComment) {
		this.indexComment = indexComment;
	}

	@Override
	public String getIndexDdl() {
		return indexDdl;
	}

	@Override
	public void setIndexDdl(String indexDdl) {
		this.indexDdl = indexDdl;
	}

	@Override
	public boolean isPkIndex() {
		return pkIndex;
	}

	@Override
	public void setPkIndex(boolean pkIndex) {
		this.pkIndex = pkIndex;
	}

	@Override
	public boolean isUnique() {
		return unique;
	}

	@Override
	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	@Override
	public String getTableType() {
		return tableType;
	}

	@Override
	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	@Override
	public String getIndexStatus() {
		return indexStatus;
	}

	@Override
	public void setIndexStatus(String indexStatus) {
		this.indexStatus = indexStatus;
	}
}
