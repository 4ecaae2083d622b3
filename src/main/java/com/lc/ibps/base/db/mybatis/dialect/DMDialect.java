package com.lc.ibps.base.db.mybatis.dialect;

import com.lc.ibps.base.db.mybatis.Dialect;

/**
 * 达梦方言：LIMIT/OFFSET 分页，TO_CHAR/TO_DATE 日期转换。
 */
public class DMDialect extends Dialect {
}
