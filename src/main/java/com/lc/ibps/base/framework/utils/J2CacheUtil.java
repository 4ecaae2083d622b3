/*
 * Spring injects the cache switch once at startup through an instance setter into a static field,
 * so static callers can read it with isCaching.
 */
package com.lc.ibps.base.framework.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 缓存开关：是否启用数据缓存（配置 com.lc.db.cache.caching，默认 false）。
 */
@Component("j2CacheUtil")
public class J2CacheUtil {

	/**
	 * Stays false until Spring has created this bean and called setCaching.
	 */
	private static boolean caching;

	@Value("${com.lc.db.cache.caching:false}")
	public void setCaching(boolean value) {
		caching = value;
	}

	public static boolean isCaching() {
		return caching;
	}
}
