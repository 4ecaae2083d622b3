/*
 * Turns one row of a SQL Server index query into an Index, translating the raw integer and string
 * columns through IndexUtil's ms* helpers instead of storing them as read. Each call yields an
 * Index whose column list holds only that row's COLUMN_NAME.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.table.utils.IndexUtil;
import com.lc.ibps.base.framework.table.model.Index;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * SQLSERVER索引表映射
 */
public class SqlServerIndexMapper implements RowMapper<Index> {

    /**
     * 映射行语句
     */
    @Override
    public Index mapRow(ResultSet rs, int rowNum) throws SQLException {

        Index index = new DefaultIndex();
        List<String> columns = new ArrayList<String>();

        index.setIndexName(rs.getString("INDEX_NAME"));
        // INDEX_TYPE, IS_UNIQUE, IS_PK_INDEX and IS_DISABLED arrive as integer codes and
        // TABLE_TYPE as a string; the IndexUtil helpers turn them into the model's values, so a
        // column the query leaves out fails here with SQLException.
        index.setIndexType(IndexUtil.msMapIndexType(rs.getInt("INDEX_TYPE")));
        index.setTableName(rs.getString("TABLE_NAME"));
        index.setTableType(IndexUtil.msMapTableType(rs.getString("TABLE_TYPE")));
        index.setUnique(IndexUtil.msMapIndexUnique(rs.getInt("IS_UNIQUE")));
        index.setPkIndex(IndexUtil.msMapPKIndex(rs.getInt("IS_PK_INDEX")));

        // The list gets exactly one entry from this row, even when COLUMN_NAME is null.
        columns.add(rs.getString("COLUMN_NAME"));
        index.setIndexStatus(IndexUtil.msMapIndexStatus(rs.getInt("IS_DISABLED")));
        index.setColumnList(columns);

        return index;
    }

}
