/*
 * Builds a Table model from a name column and an optional comment column. Subclasses pick both
 * labels and pass null for the comment when the source, such as a view list, has none.
 */
package com.lc.ibps.base.db.table.colmap;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultTable;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 表（视图）模型映射：名称与注释，注释为空时用名称。
 */
public abstract class AbstractTableMapper implements RowMapper<Table> {

	private final String nameLabel;

	private final String commentLabel;

	/**
	 * @param nameLabel    名称列
	 * @param commentLabel 注释列，没有注释列（视图）时为 null
	 */
	protected AbstractTableMapper(String nameLabel, String commentLabel) {
		this.nameLabel = nameLabel;
		this.commentLabel = commentLabel;
	}

	@Override
	public Table mapRow(ResultSet rs, int rowNum) throws SQLException {
		Table tableModel = new DefaultTable();
		String name = rs.getString(nameLabel);
		// With a null label the comment column is never read, so the comment falls back to the
		// name; e.g. view ORDERS_V gets the comment ORDERS_V.
		String comment = commentLabel == null ? null : rs.getString(commentLabel);
		tableModel.setName(name);
		tableModel.setComment(StringUtil.isBlank(comment) ? name : comment);
		return tableModel;
	}

}
