/*
 * Runs the same per-schema tenant-table upgrade as DatabaseUpgradeInitializable, but only when the
 * database type is dm and tenancy is on.
 */
package com.lc.ibps.base.db.bootstrap;

import org.redisson.api.RedissonClient;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;

/**
 * 达梦数据库处理：只在 db.dbType 为 dm（且租户开启）时执行。达梦的租户 schema 除租户表外没有别的要补，
 * 故与数据库升级相同：把各租户 schema 补上租户表，已有的跳过。
 */
public class DmDatabaseFixInitializable extends AbstractDatabaseInitializable {

	private final RedissonClient redissonClient;

	public DmDatabaseFixInitializable(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

	@Override
	public boolean isEnabled() {
		// The match is exact and case-sensitive. An unset db.dbType counts as mysql and so
		// disables this initializer.
		return "dm".equals(AppUtil.getProperty("db.dbType", "mysql")) && TenantUtil.isTenantEnabled();
	}

	@Override
	public void initialize() {
		TenantTableScript.upgradeSchemas(this, redissonClient);
	}
}
