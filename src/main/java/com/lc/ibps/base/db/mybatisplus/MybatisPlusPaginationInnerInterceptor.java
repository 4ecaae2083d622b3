package com.lc.ibps.base.db.mybatisplus;

import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

/**
 * MyBatis-Plus 分页（IPage 参数），数据库类型按连接自动识别；DefaultPage 分页见 MybatisPlusInnerInterceptor。
 */
public class MybatisPlusPaginationInnerInterceptor extends PaginationInnerInterceptor {
}
