package com.lc.ibps.base.framework.impl;

import com.lc.ibps.base.framework.ITenantContext;

/**
 * 默认租户上下文 bean。
 */
public class DefaultTenantContext implements ITenantContext {
}
