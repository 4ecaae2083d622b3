package com.lc.ibps.base.db.table.utils;

/**
 * 索引工具：把 SQL Server 目录视图中的代码转为索引模型的值。
 */
public class IndexUtil {

	/**
	 * sys.indexes.type 转为 CREATE 与 INDEX 之间的关键字；堆（0）没有索引关键字。
	 */
	public static String msMapIndexType(int type) {
		switch (type) {
		case 1:
			return "CLUSTERED";
		case 2:
		// Codes 2 and 7 both yield NONCLUSTERED.
		case 7:
			return "NONCLUSTERED";
		case 3:
			return "XML";
		case 4:
			return "SPATIAL";
		case 5:
			return "CLUSTERED COLUMNSTORE";
		case 6:
			return "NONCLUSTERED COLUMNSTORE";
		default:
			// A heap (0) or any unlisted code gives null, so callers must handle a missing
			// keyword.
			return null;
		}
	}

	/**
	 * sys.objects.type（char(2)，如 'U '）转为 TABLE / VIEW，其他原样（去空格）。
	 */
	public static String msMapTableType(String type) {
		// The trim is needed because char(2) pads codes, e.g. "V " gives "VIEW" and "P " gives
		// "P". Null stays null.
		String code = type == null ? null : type.trim();
		if ("U".equals(code)) {
			return "TABLE";
		}
		if ("V".equals(code)) {
			return "VIEW";
		}
		return code;
	}

	/**
	 * is_unique 为 1 时是唯一索引。
	 */
	public static boolean msMapIndexUnique(int isUnique) {
		// Any value other than 1 gives false.
		return isUnique == 1;
	}

	/**
	 * is_primary_key 为 1 时是主键索引。
	 */
	public static boolean msMapPKIndex(int isPrimaryKey) {
		return isPrimaryKey == 1;
	}

	/**
	 * is_disabled 转为 Oracle 的 STATUS 取值：可用为 VALID，禁用（须 REBUILD 才能再用）为 UNUSABLE。
	 */
	public static String msMapIndexStatus(int isDisabled) {
		return isDisabled == 1 ? "UNUSABLE" : "VALID";
	}
}
