/*
 * Supplies the schema expression that Dameng queries compare against: the connection's current
 * schema by default, or the quoted tenant schema name when tenancy is on.
 */
package com.lc.ibps.base.db.table.impl.dm;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * 达梦当前 schema 的 SQL 片段。
 */
class CurrentSchemaUtil {

	/**
	 * 默认返回 SYS_CONTEXT('USERENV','CURRENT_SCHEMA')（连接的当前 schema）；
	 * 启用租户、取到租户 schema 名且需要带引号时返回 'schema_name'（字面量，单引号成对：调用方把它写进SQL）。
	 */
	static String getSchema(boolean needQuot) {
		String schemaName = "SYS_CONTEXT('USERENV','CURRENT_SCHEMA')";
		if (TenantUtil.isTenantEnabled()) {
			String realSchemaName = TenantUtil.TenantSchemaUtil.getRealSchemaName(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
			// When needQuot is false or the tenant schema name is blank, the SYS_CONTEXT
			// expression is kept even with tenancy enabled.
			if (StringUtil.isNotBlank(realSchemaName) && needQuot) {
				// The name is escaped by BaseTableMeta.literal and wrapped in single quotes, so a
				// tenant schema T1 becomes 'T1' in the SQL.
				schemaName = StringUtil.build("'", BaseTableMeta.literal(realSchemaName), "'");
			}
		}
		return schemaName;
	}
}
