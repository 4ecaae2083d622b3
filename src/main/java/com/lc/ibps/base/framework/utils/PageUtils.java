/*
 * Splits an array into consecutive fixed-size pages, each page a copy of its slice.
 */
package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 分页工具。
 */
public class PageUtils {

	/**
	 * 按每页条数将数组依序切分，最后一页可能不足。
	 */
	public static <T> List<T[]> getAllPageDatas(int pageSize, T[] data) {
		List<T[]> pages = new ArrayList<>();
		// pageSize must be positive. With pageSize 2 and 5 items the slices are [0,2), [2,4) and
		// [4,5). An empty array gives an empty list.
		for (int from = 0; from < data.length; from += pageSize) {
			pages.add(Arrays.copyOfRange(data, from, Math.min(from + pageSize, data.length)));
		}
		return pages;
	}
}
