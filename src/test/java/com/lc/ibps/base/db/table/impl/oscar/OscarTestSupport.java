package com.lc.ibps.base.db.table.impl.oscar;

import com.lc.ibps.base.db.table.base.BaseDbType;
import com.lc.ibps.base.db.table.impl.CatalogTestSupport;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 神通没有服务器：查询在 H2 中仿神通数据字典的表上执行（oscar-catalog.sql），DDL 只记录不执行（见 CatalogTestSupport）。
 */
final class OscarTestSupport {

	private OscarTestSupport() {
	}

	static JdbcTemplate catalog() {
		return CatalogTestSupport.catalog("", null, "oscar-catalog.sql");
	}

	static <T extends BaseDbType> T wire(T target, JdbcTemplate jdbcTemplate, DatabaseCommonConfig config) {
		target.setJdbcTemplate(jdbcTemplate);
		target.setDatabaseCommonConfig(config);
		return target;
	}

	/**
	 * 建表元数据，并登记为 ITableMeta（操作类经 AppUtil 取它）。
	 */
	static OscarTableMeta meta(JdbcTemplate jdbcTemplate) {
		return CatalogTestSupport.register(wire(new OscarTableMeta(), jdbcTemplate, new DatabaseCommonConfig()), jdbcTemplate);
	}

	static List<String> ddl(JdbcTemplate jdbcTemplate) {
		return CatalogTestSupport.ddl(jdbcTemplate);
	}
}
