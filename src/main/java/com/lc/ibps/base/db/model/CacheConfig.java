/*
 * Holds an expiry in seconds, fixed at construction.
 */
package com.lc.ibps.base.db.model;

/**
 * 缓存区域配置：过期时间（秒）。
 */
public class CacheConfig {

	private final long expire;

	public CacheConfig(long expire) {
		this.expire = expire;
	}

	public long getExpire() {
		return expire;
	}
}
