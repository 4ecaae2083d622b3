package com.lc.ibps.base.saas.token;

/**
 * 租户访问令牌服务（可选 bean）。
 */
public interface ITenantTokenService {

	/**
	 * 取访问令牌。
	 */
	String getAccessToken();
}
