/*
 * Page position expressed as MyBatis RowBounds. Offset and limit are recomputed from page number
 * and size, so the inherited RowBounds fields stay at their defaults.
 */
package com.lc.ibps.base.db.mybatis.domain;

import org.apache.ibatis.session.RowBounds;

import com.lc.ibps.api.base.page.Page;

/**
 * 分页：页码从1开始；无参构造为第一页且不限条数。
 */
public class DefaultPage extends RowBounds implements Page {

	private int pageNo = 1;
	private int pageSize = RowBounds.NO_ROW_LIMIT;

	public DefaultPage() {
	}

	public DefaultPage(RowBounds rowBounds) {
		this.pageSize = rowBounds.getLimit();
		// Integer division rounds down: offset 25 with limit 10 gives page 3, which starts at row
		// 20. The limit must be non-zero.
		this.pageNo = rowBounds.getOffset() / rowBounds.getLimit() + 1;
	}

	public DefaultPage(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public void setPage(int pageNo) {
		this.pageNo = pageNo;
	}

	@Override
	public Integer getPageNo() {
		return pageNo;
	}

	@Override
	public Integer getPageSize() {
		return pageSize;
	}

	@Override
	public Integer getStartIndex() {
		// Page 3 with size 10 starts at row 20.
		return (pageNo - 1) * pageSize;
	}

	@Override
	public int getOffset() {
		return getStartIndex();
	}

	@Override
	public int getLimit() {
		return pageSize;
	}
}
