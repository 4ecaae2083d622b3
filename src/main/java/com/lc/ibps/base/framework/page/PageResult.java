/*
 * Immutable paging numbers.
 */
package com.lc.ibps.base.framework.page;

/**
 * 分页结果：页码、每页条数、总条数。
 */
public class PageResult {

	private final int page;
	private final int limit;
	private final int totalCount;

	public PageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getTotalPages() {
		// Rounds up: 25 rows with a limit of 10 give (25 + 9) / 10 = 3. A limit of zero or below
		// gives 0 instead of dividing by zero.
		return limit <= 0 ? 0 : (totalCount + limit - 1) / limit;
	}
}
