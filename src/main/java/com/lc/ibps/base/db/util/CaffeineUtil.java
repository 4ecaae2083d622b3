/*
 * Turns a region's configured spec into a CacheConfig that carries only the expiry, in seconds.
 */
package com.lc.ibps.base.db.util;

import java.util.concurrent.TimeUnit;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.model.CacheConfig;

/**
 * 缓存区域配置读取：com.lc.db.cache.regions.&lt;区域&gt; = "条数, 过期"，过期如 30s、30m、2h、1d（无单位为秒）；只用到过期。
 */
public class CaffeineUtil {

	/**
	 * 区域未配置时返回 null。
	 */
	public static CacheConfig load(String region) {
		String spec = AppUtil.getProperty("com.lc.db.cache.regions." + region, (String) null);
		if (StringUtil.isBlank(spec)) {
			return null;
		}
		// Takes the second comma field. For example, "1000, 30m" gives "30m", which becomes 1800.
		// A spec without a comma throws ArrayIndexOutOfBoundsException.
		return new CacheConfig(toSeconds(spec.split(",")[1].trim()));
	}

	private static long toSeconds(String expire) {
		// The last character decides the unit; an empty expiry makes charAt(-1) throw.
		char unit = expire.charAt(expire.length() - 1);
		if (Character.isDigit(unit)) {
			// Digits only means seconds: "45" gives 45.
			return Long.parseLong(expire);
		}
		long value = Long.parseLong(expire.substring(0, expire.length() - 1));
		switch (Character.toLowerCase(unit)) {
			case 'm':
				return TimeUnit.MINUTES.toSeconds(value);
			case 'h':
				return TimeUnit.HOURS.toSeconds(value);
			case 'd':
				return TimeUnit.DAYS.toSeconds(value);
			// 's' and any unknown letter count as seconds: "30s" and "30x" both give 30. Upper
			// case works through toLowerCase: "2H" gives 7200.
			default:
				return value;
		}
	}
}
