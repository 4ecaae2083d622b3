/*
 * Binds the two pool switches from configuration and resolves them into one choice, which
 * DataSourceDefService reads.
 */
package com.lc.ibps.base.datasource.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 连接池选择（前缀 com.lc.db.datasources）：druid.enabled 默认 true，hikari.enabled 默认 false；
 * 打开 hikari 即用 Hikari。
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.datasources")
public class DataSourceConfig {

	/**
	 * The fields are final with getters, so binding sets enabled through each Pool's setter
	 * instead of replacing the Pool.
	 */
	private final Pool druid = new Pool(true);
	private final Pool hikari = new Pool(false);

	public Pool getDruid() {
		return druid;
	}

	public Pool getHikari() {
		return hikari;
	}

	public boolean isDruidEnabled() {
		// Hikari wins when both switches are on: druid.enabled=true and hikari.enabled=true give
		// isDruidEnabled false and isHikariEnabled true.
		return druid.isEnabled() && !hikari.isEnabled();
	}

	public boolean isHikariEnabled() {
		return hikari.isEnabled();
	}

	/** 连接池开关 */
	public static class Pool {

		private boolean enabled;

		Pool(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
