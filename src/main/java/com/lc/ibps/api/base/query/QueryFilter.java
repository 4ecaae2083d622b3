/*
 * Bundles what a query needs: mutable parameters, a SQL condition, sort fields and optional
 * paging.
 */
package com.lc.ibps.api.base.query;

import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.page.Page;

/**
 * 查询过滤器：参数、条件、排序、分页。
 */
public interface QueryFilter {

	/** 可修改的参数集合，不为null */
	Map<String, Object> getParams();

	/** 条件，不为null */
	FieldLogic getFieldLogic();

	List<FieldSort> getFieldSortList();

	/** null 表示不分页 */
	Page getPage();

	/**
	 * Passing null switches paging off for the query.
	 */
	void setPage(Page page);
}
