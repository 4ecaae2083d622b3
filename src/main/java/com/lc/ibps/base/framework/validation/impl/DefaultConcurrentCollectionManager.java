/*
 * Keeps the shared collections in a map inside this JVM, so threads of one process share them and
 * other processes do not see them.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 默认并发集合管理器，集合保存在本进程内存中。
 */
@Component
public class DefaultConcurrentCollectionManager implements IConcurrentCollectionManager {

	private final Map<String, Map<String, Long>> maps = new ConcurrentHashMap<String, Map<String, Long>>();

	@Override
	public Map<String, Long> getMap(String key) {
		// computeIfAbsent creates a key's map atomically, so two threads asking for the same new
		// key get the same instance.
		return maps.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Long>());
	}
}
