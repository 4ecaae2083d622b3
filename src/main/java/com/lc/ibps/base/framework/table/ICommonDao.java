package com.lc.ibps.base.framework.table;

/**
 * 通用数据访问。
 */
public interface ICommonDao<T> {
}
