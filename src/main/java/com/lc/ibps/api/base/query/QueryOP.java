/*
 * Comparison operators a query condition can use: equality, ordering, membership and pattern
 * matching.
 */
package com.lc.ibps.api.base.query;

/**
 * 比较运算符。
 */
public enum QueryOP {
	EQUAL, LESS, LESS_EQUAL, GREAT, GREAT_EQUAL, IN, LIKE, LEFT_LIKE, RIGHT_LIKE
}
