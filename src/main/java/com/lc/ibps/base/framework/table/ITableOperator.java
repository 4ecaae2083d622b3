/*
 * Schema changes for one database type. getTableMeta exposes the matching metadata reader, and
 * setIndexOperator supplies the index component. Single-column and batch variants exist for adding
 * and altering columns, and foreign keys are added by table and field pairs.
 */
package com.lc.ibps.base.framework.table;

import java.sql.SQLException;
import java.util.List;

import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

/**
 * 表结构操作（DDL）。
 */
public interface ITableOperator extends IDbType {

	void setIndexOperator(IIndexOperator indexOperator);

	ITableMeta getTableMeta();

	void createTable(Table table) throws SQLException;

	void dropTable(String tableName) throws SQLException;

	void updateTableComment(String tableName, String comment) throws SQLException;

	void addColumn(String tableName, Column column) throws SQLException;

	void addColumnBatch(String tableName, List<Column> columns) throws SQLException;

	void updateColumn(String tableName, String columnName, Column column) throws SQLException;

	void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException;

	void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField);

	void dropForeignKey(String tableName, String keyName);
}
