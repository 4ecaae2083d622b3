/*
 * Gives per-thread access to the current user's id and IP, a setter for the access token, and a
 * full reset.
 */
package com.lc.ibps.api.base.context;

/**
 * 当前线程上下文：用户、IP、访问令牌。
 */
public interface CurrentContext {

	String getCurrentUserId();

	String getCurrentUserIp();

	void setCurrentAccessToken(String accessToken);

	/**
	 * 清除当前线程的全部上下文。
	 */
	void cleanAll();
}
