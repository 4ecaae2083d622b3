/*
 * Polls mapper XML files on a daemon thread and reloads any file whose modification time changed.
 * The constructor records timestamps for every matched resource and then starts the thread. reload
 * strips the namespace's entries from the Configuration's internal maps through reflection and
 * then reparses the file. destroy interrupts the thread, which ends its loop.
 */
package com.lc.ibps.base.db.mybatis.spring;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.builder.xml.XMLMapperEntityResolver;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import com.baomidou.mybatisplus.core.MybatisXMLMapperBuilder;

/**
 * 映射文件热加载（开发用）：启用时由守护线程在 delaySeconds 后每隔 sleepSeconds 扫描 mapperLocations，
 * 文件有改动（或新增）则移除该命名空间已加载的语句、结果映射、SQL片段等及资源加载标记，再重新解析。
 * 未启用时不做任何事；随容器关闭而停止。
 */
public class MybatisMapperRefresh implements DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(MybatisMapperRefresh.class);

	/** Configuration 中按命名空间登记的集合（MybatisConfiguration 中为同名字段）。 */
	private static final String[] NAMESPACE_MAPS = { "mappedStatements", "resultMaps", "parameterMaps", "keyGenerators", "sqlFragments", "caches" };

	private final String[] mapperLocations;
	private final Configuration configuration;
	private final int delaySeconds;
	private final int sleepSeconds;
	private final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
	/** 资源描述 -> 上次所见修改时间 */
	private final Map<String, Long> lastModified = new HashMap<>();
	private Thread thread;

	public MybatisMapperRefresh(String[] mapperLocations, Configuration configuration, int delaySeconds, int sleepSeconds, boolean enabled) throws IOException {
		this.mapperLocations = mapperLocations;
		this.configuration = configuration;
		this.delaySeconds = delaySeconds;
		this.sleepSeconds = sleepSeconds;
		// A disabled instance starts no thread and records no timestamps, so destroy has nothing
		// to stop.
		if (enabled) {
			for (String location : mapperLocations) {
				for (Resource resource : resolver.getResources(location)) {
					// The map is seeded before the thread starts, so the startup files count as
					// unchanged and only later edits trigger reloads.
					lastModified.put(resource.toString(), resource.lastModified());
				}
			}
			thread = new Thread(this::run, "mybatis-mapper-refresh");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void run() {
		try {
			TimeUnit.SECONDS.sleep(delaySeconds);
			// An interrupt that arrives during refresh is caught by this check; one that arrives
			// during either sleep throws and ends the loop.
			while (!Thread.currentThread().isInterrupted()) {
				refresh();
				TimeUnit.SECONDS.sleep(sleepSeconds);
			}
		} catch (InterruptedException e) {
			// 随容器关闭而停止
		}
	}

	private void refresh() {
		for (String location : mapperLocations) {
			try {
				for (Resource resource : resolver.getResources(location)) {
					long modified = resource.lastModified();
					// put returns the previous time, so a resource that has just appeared (null)
					// is reloaded as well as one that changed.
					Long last = lastModified.put(resource.toString(), modified);
					if (last == null || last != modified) {
						reload(resource);
					}
				}
			} catch (Exception e) {
				// A failure skips only the rest of this location; other locations and the next
				// cycle still run. The new timestamp is already recorded, so the file is tried
				// again only after another change.
				logger.warn("Refresh mapper {} failed: {}", location, e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void reload(Resource resource) throws Exception {
		String namespace;
		try (InputStream in = resource.getInputStream()) {
			// Validating parse with the configuration's variables, used here only to read the
			// namespace attribute.
			XPathParser parser = new XPathParser(in, true, configuration.getVariables(), new XMLMapperEntityResolver());
			namespace = parser.evalNode("/mapper").getStringAttribute("namespace");
		}
		String prefix = namespace + ".";
		for (String name : NAMESPACE_MAPS) {
			Map<String, Object> map = (Map<String, Object>) field(name).get(configuration);
			// 完整键 "命名空间.id" 的值；同一值的短键一并移除
			Set<Object> stale = Collections.newSetFromMap(new IdentityHashMap<>());
			map.forEach((key, value) -> {
				// The exact namespace key covers entries registered under the bare namespace, such
				// as its cache.
				if (key.equals(namespace) || key.startsWith(prefix)) {
					stale.add(value);
				}
			});
			// Values are collected first and removed afterwards, so the map is not modified while
			// forEach iterates it.
			map.values().removeIf(stale::contains);
		}
		((Set<String>) field("loadedResources").get(configuration)).remove(resource.toString());

		// The loadedResources entry was cleared just before this; otherwise MyBatis would treat
		// the resource as already loaded and skip parsing it.
		try (InputStream in = resource.getInputStream()) {
			new MybatisXMLMapperBuilder(in, configuration, resource.toString(), configuration.getSqlFragments()).parse();
		}
		logger.info("Refreshed mapper {}", resource);
	}

	/**
	 * 取最接近实际类的同名字段（MybatisConfiguration 覆盖了 Configuration 的集合字段）。
	 */
	private Field field(String name) throws NoSuchFieldException {
		// Walks up from the runtime class, so a subclass field that shadows a Configuration field
		// of the same name is the one returned.
		for (Class<?> type = configuration.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// 查父类
			}
		}
		throw new NoSuchFieldException(name);
	}

	@Override
	public void destroy() {
		if (thread != null) {
			// The interrupt wakes the thread from its sleep so that it exits.
			thread.interrupt();
		}
	}
}
