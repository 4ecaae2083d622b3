package com.lc.ibps.base.db.bootstrap;

import org.redisson.api.RedissonClient;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * 达梦数据库处理：只在 db.dbType 为 dm 时执行。达梦的租户 schema 除租户表外没有别的要补，
 * 故与数据库升级相同：把各租户 schema 补上租户表，已有的跳过。
 */
public class DmDatabaseFixInitializable extends DatabaseUpgradeInitializable {

	public DmDatabaseFixInitializable(RedissonClient redissonClient) {
		super(redissonClient);
	}

	@Override
	public boolean isEnabled() {
		return "dm".equals(AppUtil.getProperty("db.dbType", "mysql"));
	}
}
