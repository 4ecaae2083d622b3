/*
 * When tenancy is enabled, delegates to TenantTableScript.upgradeSchemas. That method walks the
 * schemas from loadSchemas under a lock named by getType() and adds the tenant tables where they
 * are missing.
 */
package com.lc.ibps.base.db.bootstrap;

import org.redisson.api.RedissonClient;

import com.lc.ibps.base.db.tenant.utils.TenantUtil;

/**
 * 数据库升级初始化：租户开启时，把本应用已建好（CREATED）的各租户 schema 补上平台库的租户表（分布式锁下，只一个节点执行）。
 */
public class DatabaseUpgradeInitializable extends AbstractDatabaseInitializable {

	private final RedissonClient redissonClient;

	public DatabaseUpgradeInitializable(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

	@Override
	public void initialize() {
		TenantTableScript.upgradeSchemas(this, redissonClient);
	}

	@Override
	public boolean isEnabled() {
		return TenantUtil.isTenantEnabled();
	}
}
