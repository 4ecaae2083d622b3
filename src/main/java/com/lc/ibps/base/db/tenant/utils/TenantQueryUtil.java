/*
 * Reads tenant rows from the platform database through a new JdbcTemplate over the default data
 * source. Both lookups first check whether tenant mode is on and return an empty list or null when
 * it is off. Rows come back as maps with the keys id, code and status.
 */
package com.lc.ibps.base.db.tenant.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;

/**
 * 租户查询（平台库：ibps_saas_tenant、ibps_saas_tenant_schema）。结果 Map 的键不区分大小写。
 */
public class TenantQueryUtil {

	/** 审核通过的租户状态 */
	private static final String STATUS_PASSED = "passed";

	/**
	 * A tenant qualifies only with the given status and at least one CREATED schema row for the
	 * provider; EXISTS keeps one row per tenant even if several schema rows match.
	 */
	private static final String SQL_FIND_ALL_PASSED = "select t.id_ as id, t.code_ as code, t.status_ as status from ibps_saas_tenant t"
			+ " where t.status_ = ? and exists (select 1 from ibps_saas_tenant_schema s"
			+ " where s.tenant_id_ = t.id_ and s.provider_id_ = ? and s.schema_status_ = 'CREATED') order by t.id_";
	private static final String SQL_GET = "select id_ as id, code_ as code, status_ as status from ibps_saas_tenant where id_ = ?";

	/**
	 * 本应用（providerId）下已建好 schema 记录且审核通过的租户（键 id、code、status）；租户未开启时为空。
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<Map> findAllPassed(String providerId) {
		if (!TenantUtil.isTenantEnabled()) {
			return new ArrayList<>();
		}
		// Raw cast, because queryForList returns List<Map<String, Object>> while the method
		// declares raw List<Map>.
		return (List) getPlatformJdbcTemplate().queryForList(SQL_FIND_ALL_PASSED, STATUS_PASSED, providerId);
	}

	/**
	 * 租户对象（键 id、code、status），不存在或租户未开启时为 null。
	 */
	public static Map<String, Object> get(String tenantId) {
		if (!TenantUtil.isTenantEnabled()) {
			return null;
		}
		List<Map<String, Object>> rows = getPlatformJdbcTemplate().queryForList(SQL_GET, tenantId);
		// Only the first row is returned if more than one row shares the id.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * 平台库：动态数据源的默认数据源，不随当前线程的数据源切换。
	 */
	static JdbcTemplate getPlatformJdbcTemplate() {
		// A new template is built on every call; nothing is cached here.
		return new JdbcTemplate(DataSourceUtil.getDataSourceByAlias(null));
	}
}
