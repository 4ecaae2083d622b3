package com.lc.ibps.base.db.table.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 表工具。
 */
public class TableUtil {

	/**
	 * 表注释：去掉旧版 MySQL InnoDB 追加的 "InnoDB free: ...; (`col`) REFER `db/t`(`col`)" 部分，
	 * 为空时用表名。
	 */
	public static String getComments(String comments, String name) {
		int index = comments == null ? -1 : comments.indexOf("InnoDB free");
		if (index > -1) {
			// All trailing ';' and ' ' characters are stripped, e.g. "orders; InnoDB free: 4096
			// kB" gives "orders". A comment that starts with the marker becomes empty and falls
			// back to the name.
			comments = StringUtils.stripEnd(comments.substring(0, index), "; ");
		}
		return StringUtil.isBlank(comments) ? name : comments;
	}
}
