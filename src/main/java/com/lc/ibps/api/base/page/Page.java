package com.lc.ibps.api.base.page;

/**
 * 分页信息。
 */
public interface Page {

	/** 页码，从1开始 */
	Integer getPageNo();

	/**
	 * Rows per page. With getPageNo it gives the start index: page 3 of 20 starts at row 40.
	 */
	Integer getPageSize();

	/** 起始行，从0开始，即 (pageNo-1)*pageSize */
	Integer getStartIndex();
}
