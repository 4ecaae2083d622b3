/*
 * Supplies a prebuilt SQL condition string for a query, which may be empty.
 */
package com.lc.ibps.api.base.query;

/**
 * 查询条件组合，getSql() 为拼好的条件，可为空。
 */
public interface FieldLogic {

	String getSql();
}
