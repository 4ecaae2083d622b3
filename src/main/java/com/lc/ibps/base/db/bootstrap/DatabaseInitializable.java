/*
 * Creates the tenant tables in the platform database at startup when tenancy is enabled.
 * initialize runs under a distributed lock keyed by getType(), so only the node holding that lock
 * checks for the tenant table through tableMeta. If the table is absent, that node executes the
 * db.dbType script in the connection's current schema.
 */
package com.lc.ibps.base.db.bootstrap;

import org.redisson.api.RedissonClient;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.ITableMeta;

/**
 * 数据库调整：租户开启且平台库没有租户表时，按 db.dbType 执行 sql/tenant/&lt;dbType&gt;.sql 建表（分布式锁下，只一个节点执行）。
 */
public class DatabaseInitializable extends AbstractInitializable {

	private final Environment env;
	private final ITableMeta tableMeta;
	private final JdbcTemplate jdbcTemplate;
	private final RedissonClient redissonClient;

	public DatabaseInitializable(Environment env, ITableMeta tableMeta, JdbcTemplate jdbcTemplate, RedissonClient redissonClient) {
		this.env = env;
		this.tableMeta = tableMeta;
		this.jdbcTemplate = jdbcTemplate;
		this.redissonClient = redissonClient;
	}

	@Override
	public boolean isEnabled() {
		return TenantUtil.isTenantEnabled();
	}

	@Override
	public void initialize() {
		TenantTableScript.runLocked(redissonClient, getType(), () -> {
			if (!tableMeta.isTableExist(TenantTableScript.TABLE)) {
				// A null schema means no schema switch and no second existence check. An unset
				// db.dbType falls back to mysql and picks sql/tenant/mysql.sql.
				TenantTableScript.run(jdbcTemplate, env.getProperty("db.dbType", "mysql"), null);
			}
		});
	}
}
