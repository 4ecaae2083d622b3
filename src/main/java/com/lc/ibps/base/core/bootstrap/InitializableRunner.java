/*
 * Runs every startup initializer bean once the application is ready, on one background thread.
 * Each initializer is scheduled either once after its delay or repeatedly at a fixed rate. Each
 * run checks isEnabled at that moment and logs failures instead of propagating them. On context
 * close the executor is shut down, which cancels pending runs and interrupts a running one.
 */
package com.lc.ibps.base.core.bootstrap;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 上下文就绪后执行全部启动初始化器。
 */
@Component
public class InitializableRunner implements ApplicationListener<ApplicationReadyEvent> {

	private static final Logger logger = LoggerFactory.getLogger(InitializableRunner.class);

	private final ObjectProvider<AbstractInitializable> initializables;
	/**
	 * There is a single thread, so initializers never run at the same time and a slow one delays
	 * the rest.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	public InitializableRunner(ObjectProvider<AbstractInitializable> initializables) {
		this.initializables = initializables;
	}

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		// orderedStream sorts by Ordered/@Order, which fixes the order of submission.
		List<AbstractInitializable> list = initializables.orderedStream().toList();
		for (AbstractInitializable initializable : list) {
			Runnable run = () -> run(initializable);
			if (AbstractInitializable.SCHEME_SCHEDULED.equals(initializable.getScheme())) {
				// scheduleAtFixedRate throws IllegalArgumentException for a period of 0 or less,
				// so a scheduled initializer must return a positive getPeriod. The base class
				// default is 0.
				executor.scheduleAtFixedRate(run, initializable.getDelay(), initializable.getPeriod(), TimeUnit.SECONDS);
			} else {
				executor.schedule(run, initializable.getDelay(), TimeUnit.SECONDS);
			}
		}
	}

	private void run(AbstractInitializable initializable) {
		// Catching here matters for scheduled initializers: an exception escaping a fixed-rate
		// task cancels all its later runs.
		try {
			if (initializable.isEnabled()) {
				initializable.initialize();
			}
		} catch (Exception e) {
			logger.error("Failed to run initializer {}.", initializable.getType(), e);
		}
	}

	/**
	 * 关闭上下文时先停下初始化器（在 Redis 客户端等 bean 销毁之前），让正在执行的释放它的锁。
	 */
	@EventListener(ContextClosedEvent.class)
	public void stop() throws InterruptedException {
		// shutdownNow drops delayed and periodic tasks and interrupts the running one.
		// awaitTermination then waits up to 10 seconds.
		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);
	}
}
