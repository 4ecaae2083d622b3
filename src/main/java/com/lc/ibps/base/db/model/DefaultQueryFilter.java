/*
 * Mutable holder for query parameters, a condition, sort fields and a page. The getters return the
 * live collections, so callers add parameters by mutating getParams().
 */
package com.lc.ibps.base.db.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;

/**
 * 查询过滤器。
 */
public class DefaultQueryFilter implements QueryFilter {

	private final Map<String, Object> params = new HashMap<>();
	/**
	 * Defaults to an empty condition, so getFieldLogic returns a usable value before any setter
	 * call.
	 */
	private FieldLogic fieldLogic = () -> "";
	private final List<FieldSort> fieldSortList = new ArrayList<>();
	/**
	 * Null until setPage is called.
	 */
	private Page page;

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public FieldLogic getFieldLogic() {
		return fieldLogic;
	}

	/**
	 * 设置条件，如 {@code () -> "amount > 1"}。
	 */
	public void setFieldLogic(FieldLogic fieldLogic) {
		this.fieldLogic = fieldLogic;
	}

	@Override
	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	/**
	 * 追加一个排序字段。
	 */
	public void addFieldSort(String field, FieldSort.Direction direction) {
		// Sort fields keep call order. Adding the same field again appends a second entry; it does
		// not replace the first.
		fieldSortList.add(new FieldSort() {
			@Override
			public String getField() {
				return field;
			}

			@Override
			public Direction getDirection() {
				return direction;
			}
		});
	}

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public void setPage(Page page) {
		this.page = page;
	}
}
