/*
 * Keeps user id, user IP and access token in static TransmittableThreadLocals. Each thread sees
 * its own values, and tasks run through TTL-aware executors inherit the submitting thread's
 * values.
 */
package com.lc.ibps.base.core.context;

import org.springframework.stereotype.Component;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.api.base.context.CurrentContext;

/**
 * 线程绑定的当前上下文：用户ID、IP、访问令牌。
 */
@Component
public class DefaultCurrentContext implements CurrentContext {

	private static final ThreadLocal<String> USER_ID = new TransmittableThreadLocal<>();
	private static final ThreadLocal<String> USER_IP = new TransmittableThreadLocal<>();
	private static final ThreadLocal<String> ACCESS_TOKEN = new TransmittableThreadLocal<>();

	@Override
	public String getCurrentUserId() {
		return USER_ID.get();
	}

	/**
	 * This setter is not part of CurrentContext, so code that fills the context needs this
	 * concrete class.
	 */
	public void setCurrentUserId(String userId) {
		USER_ID.set(userId);
	}

	@Override
	public String getCurrentUserIp() {
		return USER_IP.get();
	}

	public void setCurrentUserIp(String ip) {
		USER_IP.set(ip);
	}

	@Override
	public void setCurrentAccessToken(String accessToken) {
		ACCESS_TOKEN.set(accessToken);
	}

	@Override
	public void cleanAll() {
		// Uses remove rather than set(null), so a pooled thread carries nothing into the next
		// request.
		USER_ID.remove();
		USER_IP.remove();
		ACCESS_TOKEN.remove();
	}
}
