/*
 * Index DDL for one database type. The *Sql methods build statement text and their partner methods
 * run it; the lookups return Index models by exact name, fuzzy name or table.
 */
package com.lc.ibps.base.framework.table;

import java.sql.SQLException;
import java.util.List;

import com.lc.ibps.base.framework.table.model.Index;

/**
 * 索引操作。
 */
public interface IIndexOperator extends IDbType {

	String createIndexSql(Index index);

	void createIndex(Index index) throws SQLException;

	String dropIndexSql(String tableName, String indexName);

	void dropIndex(String tableName, String indexName);

	void rebuildIndex(String tableName, String indexName);

	Index getIndex(String tableName, String indexName) throws SQLException;

	List<Index> getIndexByFuzzyMatch(String indexName) throws SQLException;

	List<Index> getIndexsByTable(String tableName) throws SQLException;
}
