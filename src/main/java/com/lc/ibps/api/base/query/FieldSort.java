/*
 * Names one sort column and whether it sorts ascending or descending.
 */
package com.lc.ibps.api.base.query;

/**
 * 排序字段。
 */
public interface FieldSort {

	String getField();

	Direction getDirection();

	enum Direction {
		ASC, DESC
	}
}
