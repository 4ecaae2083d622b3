package com.lc.ibps.base.framework.validation;

import java.util.Map;

/**
 * 并发集合管理器：按键提供各线程共享的并发集合。
 */
public interface IConcurrentCollectionManager {

	/**
	 * 取键对应的共享Map，同一个键在所有线程中返回同一个Map，不存在时创建。
	 *
	 * @param key 集合键
	 * @return 线程安全的Map（唯一值 -> 放入时间戳）
	 */
	Map<String, Long> getMap(String key);
}
