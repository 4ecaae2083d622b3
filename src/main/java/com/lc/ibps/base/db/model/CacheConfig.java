package com.lc.ibps.base.db.model;

/**
 * 缓存区域配置：最大条数与过期时间（秒）。
 */
public class CacheConfig {

	private final long size;
	private final long expire;

	public CacheConfig(long size, long expire) {
		this.size = size;
		this.expire = expire;
	}

	public long getSize() {
		return size;
	}

	public long getExpire() {
		return expire;
	}
}
