/*
 * Holds the current tenant in thread-locals. A forced tenant overrides the request tenant, and the
 * id read from the tenant Map drives data source lookup. The ignore-one flag is set and cleared by
 * callers around a single data source switch.
 */
package com.lc.ibps.base.saas.context;

import java.util.Map;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;

/**
 * 当前线程的租户。租户对象是 Map（键 id、code）；强制租户（forceTenantObject）优先于请求租户（setTenant）。
 */
public class TenantContext {

	/**
	 * TransmittableThreadLocal carries these values into child threads and, through TTL-wrapped
	 * executors, into pooled tasks as well.
	 */
	private static final ThreadLocal<Object> TENANT = new TransmittableThreadLocal<>();
	private static final ThreadLocal<Object> FORCE_TENANT = new TransmittableThreadLocal<>();
	private static final ThreadLocal<Boolean> IGNORE_ONE = new TransmittableThreadLocal<>();

	/**
	 * 设置请求租户，null 清除。
	 */
	public static void setTenant(Object tenant) {
		if (tenant == null) {
			TENANT.remove();
		} else {
			TENANT.set(tenant);
		}
	}

	/**
	 * 当前租户：强制租户，否则请求租户，都没有为 null。
	 */
	public static Object getTenant() {
		Object tenant = FORCE_TENANT.get();
		// A forced tenant hides the request tenant without removing it, so clearForceTenantObject
		// brings the request tenant back.
		return tenant != null ? tenant : TENANT.get();
	}

	public static String getCurrentTenantId() {
		return getId(getTenant());
	}

	/**
	 * 没有租户的用户（平台用户）。
	 */
	public static boolean isPortalUser() {
		return getTenant() == null;
	}

	/**
	 * 当前租户是否使用自己的数据源。
	 */
	public static boolean isTenantDatasource() {
		// The forced tenant is counted here, unlike in getTenantDsAlias.
		return StringUtil.isNotBlank(TenantUtil.TenantSchemaUtil.getRealDsAlias(getCurrentTenantId(), TenantUtil.getProviderId()));
	}

	public static void forceTenantObject(Object tenant) {
		FORCE_TENANT.set(tenant);
	}

	public static void clearForceTenantObject() {
		FORCE_TENANT.remove();
	}

	/**
	 * 请求租户（不看强制租户）的数据源别名，没有为 null。
	 */
	public static String getTenantDsAlias() {
		return TenantUtil.TenantSchemaUtil.getRealDsAlias(getId(TENANT.get()), TenantUtil.getProviderId());
	}

	/**
	 * 忽略一次数据源切换：设置期间 DynamicDataSource 用默认（平台）数据源，用完调 clearIgnoreOne。
	 */
	public static void ignoreOne(boolean ignore) {
		IGNORE_ONE.set(ignore);
	}

	public static boolean isIgnoreOne() {
		// An unset flag counts as false.
		return Boolean.TRUE.equals(IGNORE_ONE.get());
	}

	public static void clearIgnoreOne() {
		IGNORE_ONE.remove();
	}

	@SuppressWarnings("rawtypes")
	private static String getId(Object tenant) {
		// Example: a Map with id 42 gives "42". A non-Map tenant, a Map without id and no tenant
		// all give null.
		Object id = tenant instanceof Map ? ((Map) tenant).get("id") : null;
		return id == null ? null : id.toString();
	}
}
