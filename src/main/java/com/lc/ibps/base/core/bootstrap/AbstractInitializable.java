package com.lc.ibps.base.core.bootstrap;

/**
 * 启动初始化器：上下文就绪后由 {@link InitializableRunner} 在 getDelay() 秒后执行一次；
 * getScheme() 为 "scheduled" 时每 getPeriod() 秒执行一次。
 */
public abstract class AbstractInitializable {

	public static final String SCHEME_SCHEDULED = "scheduled";

	public abstract void initialize();

	public boolean isEnabled() {
		return true;
	}

	/** 执行方式：once 或 scheduled */
	public String getScheme() {
		return "once";
	}

	/** 首次执行前的延迟，秒 */
	public long getDelay() {
		return 0L;
	}

	/** 定时执行的周期，秒 */
	public long getPeriod() {
		// Zero only suits once. scheduleAtFixedRate rejects a period of 0 or less, so scheduled
		// subclasses must override this.
		return 0L;
	}

	/** 类型，也是分布式锁的名称 */
	public String getType() {
		// Simple name only, so two classes with the same simple name share one lock.
		return getClass().getSimpleName();
	}
}
