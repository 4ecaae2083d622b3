/*
 * Keeps the Spring ApplicationContext in a static field so plain static code can fetch beans and
 * environment properties. Spring fills the field when it creates the appUtil bean. Every static
 * method dereferences the field, so none of them can run before that.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文持有者，取 bean 与配置。
 */
@Component("appUtil")
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	private static Environment env() {
		return context.getEnvironment();
	}

	public static String getProperty(String key, String def) {
		return env().getProperty(key, def);
	}

	public static <T> T getProperty(String key, Class<T> type) {
		return env().getProperty(key, type);
	}

	public static <T> T getProperty(String key, Class<T> type, T def) {
		return env().getProperty(key, type, def);
	}

	/**
	 * 应用名（spring.application.name），也是租户服务的提供者ID。
	 */
	public static String getApplicationName() {
		// Returns an empty string, not null, when the property is unset.
		return env().getProperty("spring.application.name", "");
	}
}
