package com.lc.ibps.base.db.mybatis;

import com.lc.ibps.base.framework.table.ICommonDao;

/**
 * 通用数据访问的默认实现（未另行提供 ICommonDao 时由配置创建）。
 */
public class CommonDao<T> implements ICommonDao<T> {
}
