package com.lc.ibps.base.framework;

/**
 * 租户上下文 bean 的类型；租户数据本身在 TenantContext（线程绑定）中。
 */
public interface ITenantContext {
}
