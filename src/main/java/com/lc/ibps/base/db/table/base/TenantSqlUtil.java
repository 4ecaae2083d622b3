/*
 * Rewrites SQL for the current tenant. It chooses between table-level isolation, a
 * schema-qualified rewrite and no change. execute then switches to the tenant's own data source
 * when an alias exists. The operators' execute methods and the view list queries both go through
 * rewrite.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDmlUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.saas.context.TenantContext;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 租户下的SQL处理，与 BaseTableOperator.execute 相同：按租户改写SQL，在租户的数据源上执行。
 */
final class TenantSqlUtil {

	private TenantSqlUtil() {
	}

	/**
	 * 启用租户时改写SQL：表隔离（schemaType 为 table）走租户SQL，否则取到租户schema时带上schema；
	 * 都不满足时原样返回。
	 */
	static String rewrite(String sql, String dbType) {
		if (!TenantUtil.isTenantEnabled()) {
			return sql;
		}
		String tenantId = TenantContext.getCurrentTenantId();
		String schemaName;
		try {
			// 忽略一次数据源切换，schema 从平台库取
			TenantContext.ignoreOne(true);
			schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
		} finally {
			TenantContext.clearIgnoreOne();
		}
		OperatorParamter[] paramters = { new OperatorParamter("dbType", dbType) };
		// Table isolation is checked first, so a table-type tenant is rewritten by tenant id even
		// when a schema name was found.
		if ("table".equalsIgnoreCase(TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId()))) {
			return TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
		}
		if (StringUtil.isNotBlank(schemaName)) {
			return TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
		}
		return sql;
	}

	/**
	 * 改写后执行，args 为SQL中 ? 的参数；租户有数据源别名时在该数据源上执行，否则用给定的 jdbcTemplate。
	 */
	static void execute(JdbcTemplate jdbcTemplate, String sql, String dbType, Object... args) {
		sql = rewrite(sql, dbType);
		String dsAlias = TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		if (StringUtil.isNotBlank(dsAlias)) {
			jdbcTemplate = AppUtil.getBean(JdbcTemplateProvider.class).getJdbcTemplate(dsAlias);
		}
		// With no args the SQL runs through execute. With args it runs through update, which binds
		// them as statement parameters.
		if (args.length == 0) {
			jdbcTemplate.execute(sql);
		} else {
			jdbcTemplate.update(sql, args);
		}
	}
}
