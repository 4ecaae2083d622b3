/*
 * Index contract. IndexUtil's mappers fill it with values such as "CLUSTERED" for sys.indexes type
 * 1, "TABLE"/"VIEW" as the table type, and "VALID" or "UNUSABLE" as the status.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * 索引模型。
 */
public interface Index {

	String getTableName();

	void setTableName(String tableName);

	String getIndexName();

	void setIndexName(String indexName);

	/** 位于 CREATE 与 INDEX 之间的关键字，如 UNIQUE */
	String getIndexType();

	void setIndexType(String indexType);

	List<String> getColumnList();

	void setColumnList(List<String> columnList);

	String getIndexComment();

	void setIndexComment(String indexComment);

	String getIndexDdl();

	void setIndexDdl(String indexDdl);

	boolean isPkIndex();

	void setPkIndex(boolean pkIndex);

	boolean isUnique();

	void setUnique(boolean unique);

	String getTableType();

	void setTableType(String tableType);

	String getIndexStatus();

	void setIndexStatus(String indexStatus);
}
